/*
 * Resolves debug launch configurations from editors, selections, projects, target configuration
 * (.ccxml) files or scripts, starts them through DebugUITools, and terminates running CCSLaunch
 * sessions that meet a condition. Each launch entry point asks LaunchConfigurationFactory for
 * configurations and passes a one-element LaunchValidationException array as the cause slot. Only
 * the first configuration returned is launched. When none comes back, a cause left in that slot is
 * shown through CCSDebugUIDelegate, and otherwise the call does nothing. Target configuration
 * lookups accept only names ending in .ccxml, ignoring case, and wrap the name and location in a
 * stub. All three terminate variants share one loop over the launch manager's launches and differ
 * only in the ICondition they pass.
 */
package com.ti.ccstudio.debug.ui.launch;

import com.ti.ccstudio.core.target.config.ITargetConfigurationFile;
import com.ti.ccstudio.debug.internal.ui.CCSDebugUIDelegate;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.launch.LaunchConfigurationFactory;
import com.ti.ccstudio.debug.launch.LaunchValidationException;
import com.ti.ccstudio.debug.launch.ScriptedLaunchInfo;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;

@SuppressWarnings("restriction")
public class CCSLauncher
{
    /**
     * Compared against lower-cased file names, so it must stay lower case; "Board.CCXML" and
     * "board.ccxml" both match.
     */
    private static String CCXML_EXTENSION = ".ccxml"; //$NON-NLS-1$

    /**
     * Predicate that terminate(ICondition) applies to each running, initialized CCSLaunch to
     * decide whether to stop it.
     */
    private interface ICondition
    {
        boolean match(CCSLaunch l);
    }

    /**
     * Instance of "hollow" TargetConfigurationFile that holds only its name and location
     */
    private static class TargetConfigurationFileStub extends PlatformObject implements ITargetConfigurationFile
    {
        /**
         * Location and name are stored as given; nothing checks that the file exists, so a stub
         * can describe a path that is not on disk.
         */
        private IPath location;
        private String name;

        /**
         * @param name
         * @param location
         */
        private TargetConfigurationFileStub(IPath location, String name)
        {
            super();
            this.location = location;
            this.name = name;

        }

        /*
         * (non-Javadoc)
         * @see com.ti.ccstudio.core.target.config.ITargetConfigurationFile#getLocation()
         */
        @Override
        public IPath getLocation()
        {

            return location;
        }

        /*
         * (non-Javadoc)
         * @see com.ti.ccstudio.core.target.config.ITargetConfigurationFile#getName()
         */
        @Override
        public String getName()
        {

            return name;
        }
    }

    /**
     * A project takes precedence over a target configuration: the target configuration is used
     * only when the LaunchableObject has no project. A null factory result, or an object with
     * neither, becomes an empty array, so callers need only test the length. The cause slot is
     * handed straight to the factory for the caller to read afterwards.
     */
    private static ILaunchConfiguration[] getLaunchConfiguationFromLaunchableObject(LaunchableObject lo,
                                                                                    boolean createIfDoesntExist,
                                                                                    LaunchValidationException[] cause)
    {
        ILaunchConfiguration[] configs = null;

        if (lo.getProject() != null)
        {
            configs = LaunchConfigurationFactory.INSTANCE.getLaunchConfiguration(lo.getProject(), createIfDoesntExist,
                            cause);
        }
        else if (lo.getTargetConfig() != null)
        {
            configs = LaunchConfigurationFactory.INSTANCE.getLaunchConfiguration(lo.getTargetConfig().getName(), lo
                            .getTargetConfig().getLocation(), createIfDoesntExist, cause);
        }

        if (configs == null)
        {
            configs = new ILaunchConfiguration[0];
        }

        return configs;
    }

    /**
     * Arranges and gets the configuration to be launched from the current editor
     * @param editorpart - editor where selection was made
     * @param createIfDoesntExist - create configuration if it doesn't exist
     * @return launch configurations available for launch
     */
    public static ILaunchConfiguration[] getLaunchConfiguationFromEditorPart(IEditorPart editorpart,
                                                                             boolean createIfDoesntExist,
                                                                             LaunchValidationException[] cause)
    {
        // LaunchableObject supplies the project or target configuration that the shared lookup
        // uses.
        LaunchableObject lo = new LaunchableObject(editorpart);

        return getLaunchConfiguationFromLaunchableObject(lo, createIfDoesntExist, cause);
    }

    /**
     * Arranges and gets the configuration to be launched from the current selection
     * @param selection - is a selection made
     * @param createIfDoesntExist - create configuration if it doesn't exist
     * @return launch configurations available for launch
     */
    public static ILaunchConfiguration[] getLaunchConfiguationFromSelection(ISelection selection,
                                                                            boolean createIfDoesntExist,
                                                                            LaunchValidationException[] cause)
    {
        // Same path as the editor variant, but the project or target configuration comes from the
        // selection.
        LaunchableObject lo = new LaunchableObject(selection);

        return getLaunchConfiguationFromLaunchableObject(lo, createIfDoesntExist, cause);
    }

    /**
     * Walks every launch the launch manager knows of and stops only CCSLaunch instances that are
     * not already terminated, are initialized and match the condition. The condition is never
     * evaluated for uninitialized or terminated launches.
     */
    private static void terminate(ICondition condition)
    {
        ILaunchManager mgr = DebugPlugin.getDefault().getLaunchManager();

        ILaunch[] launches = mgr.getLaunches();

        for (ILaunch l : launches)
        {
            if (l instanceof CCSLaunch)
            {
                CCSLaunch ccsLaunch = (CCSLaunch) l;
                if (!ccsLaunch.isTerminated())
                {
                    if (ccsLaunch.isInitialized())
                    {
                        if (condition.match(ccsLaunch))
                        {
                            try
                            {
                                ccsLaunch.terminate();
                            }
                            catch (DebugException e)
                            {
                                CCSDebugUIPlugin.log(e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Terminate a debug session associated with the target configuration file
     * @param targetConfigFile
     */
    public static void terminate(final ITargetConfigurationFile targetConfigFile)
    {
        // A null file returns before the launch manager is queried, so the anonymous condition
        // never dereferences a null targetConfigFile.
        if (targetConfigFile == null)
        {
            return;
        }

        terminate(new ICondition()
        {

            public boolean match(CCSLaunch launch)
            {
                String targetConfig = launch.getTargetConfigFile();

                if (targetConfig != null)
                {
                    // The launch's stored string is turned into a Path and compared with the
                    // file's IPath, so the comparison is between path values rather than raw
                    // strings. A launch with no stored target configuration never matches.
                    if (new Path(targetConfig).equals(targetConfigFile.getLocation()))
                    {
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Terminates all debug session launched from IDE
     */
    public static void terminateAll()
    {
        // Matches every launch, so every initialized, non-terminated CCSLaunch is stopped.
        terminate(new ICondition()
        {

            public boolean match(CCSLaunch launch)
            {
                return true;
            }
        });
    }

    /**
     * Terminates all script triggered debug session
     */
    public static void terminateScriptBased()
    {
        terminate(new ICondition()
        {

            public boolean match(CCSLaunch launch)
            {
                ILaunchConfiguration lc = launch.getLaunchConfiguration();
                if (lc != null)
                {
                    // The CCSLaunchConfig wrapper is what exposes the script-based flag. Launches
                    // without a launch configuration are left running.
                    CCSLaunchConfig config = new CCSLaunchConfig(lc);
                    if (config.isScriptBased())
                    {
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Launch active (selected) configuration
     */
    public static void launch(ISelection selection)
    {
        // Delegates with debug mode, so configurations can be created when missing, as in the
        // mode-taking overload.
        launch(selection, ILaunchManager.DEBUG_MODE);
    }

    /**
     * Launch active (selected) configuration
     */
    public static void launch(ITargetConfigurationFile targetConfigFile)
    {

        // With a null file, configs stays null and cause[0] stays unset, so the method ends
        // silently without launching or prompting.
        ILaunchConfiguration[] configs = null;
        LaunchValidationException[] cause = new LaunchValidationException[1];

        if (targetConfigFile != null)
        {
            // The true argument lets the factory create a configuration for this .ccxml file when
            // none exists yet.
            configs = LaunchConfigurationFactory.INSTANCE.getLaunchConfiguration(targetConfigFile.getName(),
                            targetConfigFile.getLocation(), true, cause);
        }

        if (configs != null && configs.length > 0)
        {
            DebugUITools.launch(configs[0], ILaunchManager.DEBUG_MODE);
        }
        else
        {
            if (cause[0] != null)
            {
                CCSDebugUIDelegate.INSTANCE.promptLaunchFailed(cause[0], false);
            }
        }

    }

    /**
     * Launch the supplied target configuration file
     *
     * @param configPath the target configuration to launch
     */
    public static void launch(String configPath, Map<String, Map<String, Object>> props)
    {
        // The props map is keyed by CPU name, and each value maps debugger property names to
        // values. For every key that resolves to a CPU in the file, the properties are written
        // into a working copy of the first configuration, saved and then launched. For example,
        // {"C28xx_CPU1": {"A": 1}} with a matching CPU sets A=1 for that CPU's full path and ISA.
        // CPU names that match nothing are skipped without an error.
        try
        {

            // A path that does not end in .ccxml yields null here. Any exception raised later in
            // the block is caught and logged below, and nothing is launched.
            ITargetConfigurationFile targetConfigFile = CCSLauncher.getTargetConfigurationFile(configPath);

            LaunchValidationException[] cause = new LaunchValidationException[1];

            ILaunchConfiguration[] configs = LaunchConfigurationFactory.INSTANCE.getLaunchConfiguration(
                            targetConfigFile.getName(), targetConfigFile.getLocation(), true, cause);

            if (configs != null && configs.length > 0)
            {
                // The wrappers are built from the same path as the stub and serve only to map the
                // CPU names in props to full paths and ISAs.
                CPUWrapper[] cpuWrappers = CPUWrapper.newCPUWrappers(configPath, false);
                
                ILaunchConfigurationWorkingCopy workingCopy = configs[0].getWorkingCopy();

                CCSLaunchConfigWorkingCopy wc = new CCSLaunchConfigWorkingCopy(workingCopy);

                boolean somethingChanged = false;
                
                for (Map.Entry<String, Map<String, Object>> entry : props.entrySet())
                {    
                    String cpuName = entry.getKey();
                    Map<String, Object> cpuData = entry.getValue();
                    
                    // A null result means the name is not in this target configuration, and the
                    // entry is skipped.
                    CPUWrapper wrapper = CPUWrapper.find(cpuName, cpuWrappers);
                    if (wrapper != null)
                    {
                        // Splits the property map into parallel lists in entry-set order, so
                        // names.get(i) pairs with values.get(i) when both are turned into arrays
                        // for setDebuggerProperty.
                        ArrayList<String> propNames = new ArrayList<String>();
                        ArrayList<Object> propValues = new ArrayList<Object>();
                        for (Map.Entry<String, Object> pair : cpuData.entrySet()) 
                        {
                            propNames.add(pair.getKey());
                            propValues.add(pair.getValue());
                        }
                        
                        wc.setDebuggerProperty(wrapper.getFullPath(), wrapper.getISA(), propNames.toArray(new String[0]), propValues.toArray());    
                        somethingChanged = true;
                    }
                }                    
  
                
                // The working copy is saved only when at least one CPU matched, so a props map
                // with no matching CPUs leaves the stored configuration untouched.
                if (somethingChanged)
                {
                    workingCopy.doSave();
                }
                
                DebugUITools.launch(configs[0], ILaunchManager.DEBUG_MODE);
                
                // Returning here skips the failure prompt below, which applies only when the
                // factory returned no configuration.
                return;
            }
            if (cause[0] != null)
            {
                CCSDebugUIDelegate.INSTANCE.promptLaunchFailed(cause[0], false);
            }
        }
        catch (Exception e)
        {
            CCSDebugUIPlugin.log(e);
        }
    }

    /**
     * Launch provided script, kind of external tool
     * @param info
     */
    public static void launchScript(ScriptedLaunchInfo info)
    {
        LaunchValidationException[] cause = new LaunchValidationException[1];
        // A single configuration, not an array, comes back for scripts. A null result with no
        // cause set ends silently.
        ILaunchConfiguration config = LaunchConfigurationFactory.INSTANCE.getScriptedLaunchConfig(info, cause);
        if (config != null)
        {
            DebugUITools.launch(config, ILaunchManager.DEBUG_MODE);
        }
        else
        {
            if (cause[0] != null)
            {
                CCSDebugUIDelegate.INSTANCE.promptLaunchFailed(cause[0], false);
            }
        }
    }

    /**
     * Launch configuration with specific mode.
     * @param selection to launch
     * @param mode string to launch with, e.g. "debug"
     */
    public static void launch(ISelection selection, String mode)
    {
        LaunchValidationException[] cause = new LaunchValidationException[1];
        // Passes true, so opening a launch from a selection can create a configuration that did
        // not exist before.
        ILaunchConfiguration[] configs = getLaunchConfiguationFromSelection(selection, true, cause);

        if (configs != null && configs.length > 0)
        {
            DebugUITools.launch(configs[0], mode);
        }
        else
        {
            if (cause[0] != null)
            {
                CCSDebugUIDelegate.INSTANCE.promptLaunchFailed(cause[0], false);
            }
        }
    }

    /**
     * Launch active editor with specific mode.
     * @param editorpart to launch
     * @param mode string to launch with, e.g. "debug"
     */
    public static void launch(IEditorPart editorpart, String mode)
    {
        LaunchValidationException[] cause = new LaunchValidationException[1];
        // Same flow as the selection overload; the project or target configuration comes from the
        // editor's input.
        ILaunchConfiguration[] configs = getLaunchConfiguationFromEditorPart(editorpart, true, cause);

        if (configs != null && configs.length > 0)
        {
            DebugUITools.launch(configs[0], mode);
        }
        else
        {
            if (cause[0] != null)
            {
                CCSDebugUIDelegate.INSTANCE.promptLaunchFailed(cause[0], false);
            }
        }
    }

    /**
     * Launch the active project with additional status data
     * @param project to launch
     * @param activeOutputBinary
     * @param mode string to launch with, e.g. "debug"
     */
    public static void launch(IProject project, IFile activeOutputBinary, String mode)
    {

        LaunchValidationException[] cause = new LaunchValidationException[1];
        // This factory overload also takes the active output binary and has no create flag.
        ILaunchConfiguration[] configs = LaunchConfigurationFactory.INSTANCE.getLaunchConfiguration(project,
                        activeOutputBinary, cause);

        if (configs != null && configs.length > 0)
        {
            DebugUITools.launch(configs[0], mode);
        }
        else
        {
            if (cause[0] != null)
            {
                CCSDebugUIDelegate.INSTANCE.promptLaunchFailed(cause[0], false);
            }
        }
    }

    /**
     * Returns a File Handle, which can be cast to an IFile or java.io.File In the case of a CCXML file,
     * that is opened as an editor, this routine extracts out the File Handle from the IEditorPart and returns
     * a File Handle
     * @param selection - selection object
     * @return File Handle to the selected object
     */
    public static ITargetConfigurationFile getTargetConfigurationFile(ISelection selection)
    {
        // Only the first element of a StructuredSelection is considered; any other kind of
        // selection, or an empty one, returns null.
        Object object = null;
        ITargetConfigurationFile targetConfigFile = null;

        if (selection instanceof StructuredSelection)
        {
            object = ((StructuredSelection) selection).getFirstElement();
        }

        if (object instanceof IAdaptable)
        {
            IAdaptable adaptable = (IAdaptable) object;

            // A direct ITargetConfigurationFile adapter wins. Otherwise an IFile adapter is tried,
            // and it is accepted only if its name ends in .ccxml.
            targetConfigFile = adaptable.getAdapter(ITargetConfigurationFile.class);

            if (targetConfigFile != null)
            {
                return targetConfigFile;
            }

            IFile file = adaptable.getAdapter(IFile.class);

            if (file != null)
            {
                targetConfigFile = getTargetConfigurationFile(file);
            }

            if (targetConfigFile != null)
            {
                return targetConfigFile;
            }
        }
        return null;
    }

    /**
     * Returns a ITargetConfigurationFile information from the editor part
     * @param editorpart reference to editor which is libable to hold target configuration
     * @return ITargetConfigurationFile information
     */
    public static ITargetConfigurationFile getTargetConfigurationFile(IEditorPart editorpart)
    {
        if (editorpart == null)
        {
            return null;
        }

        // A null editor is handled above; the editor input itself is passed on without a null
        // check.
        return getTargetConfigurationFile(editorpart.getEditorInput());
    }

    /**
     * Returns a ITargetConfigurationFile information from the editor input file
     * @param editorInput editor input interface
     * @return ITargetConfigurationFile information
     */
    public static ITargetConfigurationFile getTargetConfigurationFile(IEditorInput editorInput)
    {
        // Workspace file inputs reuse the IFile overload. URI inputs are converted to
        // java.io.File, which requires an absolute file: URI, otherwise the File constructor
        // throws IllegalArgumentException. Any other input type returns null.
        if (editorInput instanceof IFileEditorInput)
        {
            IFile file = ((IFileEditorInput) editorInput).getFile();
            return getTargetConfigurationFile(file);
        }
        else if (editorInput instanceof IURIEditorInput)
        {
            URI uri = ((IURIEditorInput) editorInput).getURI();
            File file = new File(uri);
            IPath location = new Path(file.getPath());
            String name = file.getName();

            if (name.toLowerCase().endsWith(CCXML_EXTENSION))
            {
                return new TargetConfigurationFileStub(location, name);
            }
        }
        return null;
    }

    /**
     * Returns a ITargetConfigurationFile information from the editor input file
     * @param configFile - configuration file path
     * @return ITargetConfigurationFile information
     */
    public static ITargetConfigurationFile getTargetConfigurationFile(String configFile)
    {
        // Works on the string alone with no existence check: "/work/Board.ccxml" gives name
        // "Board.ccxml" and a location built from the same path, while "/work/board.xml" gives
        // null.
        File file = new File(configFile);
        IPath location = new Path(file.getPath());
        String name = file.getName();

        if (name.toLowerCase().endsWith(CCXML_EXTENSION))
        {
            return new TargetConfigurationFileStub(location, name);
        }

        return null;
    }

    /**
     * Resolves and returns associated target configuration file
     * @param file
     * @return target configuration file info
     */
    public static ITargetConfigurationFile getTargetConfigurationFile(IFile file)
    {
        if (file != null)
        {
            String name = file.getName();

            if (name.toLowerCase().endsWith(CCXML_EXTENSION))
            {
                // Uses the file system location of the workspace file rather than its
                // workspace-relative path, matching the location form the other overloads store.
                IPath location = file.getLocation();

                return new TargetConfigurationFileStub(location, name);
            }
        }
        return null;
    }
}
