/*
 * Finds or creates CCS launch configurations, each identified by its script flag, project name and
 * target configuration file location; every public method ends in the private six-argument lookup.
 * That lookup first requires the file to exist and to parse with at least one CPU. It then scans
 * the saved configurations of the CCS type for an exact match, and only when none matches and
 * creation is allowed does it save a new one with each CPU's ISA and debugger properties.
 * Validation errors land in cause[0] and other core errors are logged; both end in an empty array.
 */
package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.core.CCStudioPlugin;
import com.ti.ccstudio.core.target.config.TargetConfigurationManager;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

/**
 * Finds, and on request creates, the CCS launch configurations of projects, target configuration
 * files and scripts. A configuration is kept per project, per target configuration file, and per
 * scripted target configuration file. Failures are reported through cause[0].
 */
public class LaunchConfigurationFactory
{
    public static final LaunchConfigurationFactory INSTANCE = new LaunchConfigurationFactory();

    private LaunchConfigurationFactory()
    {
    }

    /**
     * @return the configuration of the project's active target configuration, or none
     */
    public ILaunchConfiguration[] getLaunchConfiguration(IProject project, boolean createIfDoesntExist,
                                                         LaunchValidationException[] cause)
    {
        // A project with no active target configuration gives a null location, which fails as not
        // accessible with the project's name as detail; an empty setting gives an empty path,
        // which is no file and fails the same way.
        return getLaunchConfiguration(project.getName(),
                        TargetConfigurationManager.INSTANCE.getActiveTargetConfiguration(project), project, false,
                        createIfDoesntExist, cause);
    }

    /**
     * @param promptId what a prompt would ask when a project had several configurations; a
     *            project has one, so none is shown
     */
    public ILaunchConfiguration[] getLaunchConfiguration(IProject project, boolean createIfDoesntExist,
                                                         LaunchValidationException[] cause, String promptId)
    {
        // promptId is ignored.
        return getLaunchConfiguration(project, createIfDoesntExist, cause);
    }

    /**
     * @return the configuration of the target configuration file at location, or none
     */
    public ILaunchConfiguration[] getLaunchConfiguration(String name, IPath location, boolean createIfDoesntExist,
                                                         LaunchValidationException[] cause)
    {
        // With no project, only a configuration whose project attribute is unset matches, and a
        // new one is saved without a project name.
        return getLaunchConfiguration(name, location, null, false, createIfDoesntExist, cause);
    }

    /**
     * @return the project's configuration, with the binary as each CPU's program
     */
    public ILaunchConfiguration[] getLaunchConfiguration(IProject project, IFile activeOutputBinary,
                                                         LaunchValidationException[] cause)
    {
        ILaunchConfiguration[] configs = getLaunchConfiguration(project, true, cause);

        // A binary with no file-system location leaves the configuration untouched.
        if (configs.length > 0 && activeOutputBinary != null && activeOutputBinary.getLocation() != null)
        {
            try
            {
                ILaunchConfigurationWorkingCopy wc = configs[0].getWorkingCopy();
                String program = activeOutputBinary.getLocation().toOSString();
                Map<String, String> programs = new TreeMap<String, String>();
                // The keys come from the CPU-to-ISA map, which creation fills for every CPU, so
                // each CPU gets the same program; earlier programs are replaced wholesale.
                for (String cpu : new CCSLaunchConfig(wc).getCPUs().keySet())
                {
                    programs.put(cpu, program);
                }
                wc.setAttribute(CCSLaunchConfig.ATTR_CPU_PROGRAMS, programs);
                // doSave returns the saved configuration, which replaces the stale one in the
                // array so callers see the new programs.
                configs[0] = wc.doSave();
            }
            catch (CoreException e)
            {
                // On failure configs[0] stays the configuration without the programs.
                CCStudioPlugin.log(e);
            }
        }
        return configs;
    }

    /**
     * @return the script-based configuration of the script's target configuration file, or null
     */
    public ILaunchConfiguration getScriptedLaunchConfig(ScriptedLaunchInfo info, LaunchValidationException[] cause)
    {
        IPath location = new Path(info.getTargetConfigFile());
        // The file's last segment only seeds the new configuration's name, since a non-null
        // location never reaches the name-based error detail.
        ILaunchConfiguration[] configs = getLaunchConfiguration(location.lastSegment(), location, null, true, true,
                        cause);

        return configs.length > 0 ? configs[0] : null;
    }

    private ILaunchConfiguration[] getLaunchConfiguration(String name, IPath location, IProject project,
                                                          boolean scriptBased, boolean createIfDoesntExist,
                                                          LaunchValidationException[] cause)
    {
        try
        {
            if (location == null || !location.toFile().isFile())
            {
                throw new LaunchValidationException(
                                LaunchValidationException.AttributeError.TARGET_CONFIG_FILE_NOT_ACCESSIBLE,
                                location == null ? name : location.toOSString());
            }
            String file = location.toOSString();
            // With validate set, a file that no longer parses or has no CPU throws here, so even
            // an existing matching configuration is not returned.
            CPUWrapper[] cpus = CPUWrapper.newCPUWrappers(file, true);

            ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
            ILaunchConfigurationType type = manager
                            .getLaunchConfigurationType(CCSLaunchConfig.LAUNCH_CONFIGURATION_TYPE_ID);
            String projectName = project == null ? null : project.getName();

            for (ILaunchConfiguration config : manager.getLaunchConfigurations(type))
            {
                CCSLaunchConfig ccsConfig = new CCSLaunchConfig(config);
                // All three keys must match: Objects.equals treats two absent project names as
                // equal, and the location is compared as an exact string, so two spellings of one
                // file give two configurations.
                if (ccsConfig.isScriptBased() == scriptBased && Objects.equals(projectName, ccsConfig.getProjectName())
                    && file.equals(ccsConfig.getTargetConfigFile()))
                {
                    // The first match in the launch manager's order wins.
                    return new ILaunchConfiguration[] { config };
                }
            }
            if (!createIfDoesntExist)
            {
                return new ILaunchConfiguration[0];
            }

            // generateLaunchConfigurationName makes the name unique among existing configurations.
            ILaunchConfigurationWorkingCopy wc = type.newInstance(null, manager.generateLaunchConfigurationName(name));
            wc.setAttribute(CCSLaunchConfig.ATTR_TARGET_CONFIG_FILE, file);
            wc.setAttribute(CCSLaunchConfig.ATTR_SCRIPT_BASED, scriptBased);
            // These three attributes are what the matching loop reads, so the saved configuration
            // is found on the next lookup.
            wc.setAttribute(CCSLaunchConfig.ATTR_PROJECT, projectName);
            CCSLaunchConfigWorkingCopy ccsWC = new CCSLaunchConfigWorkingCopy(wc);
            for (CPUWrapper cpu : cpus)
            {
                if (project != null)
                {
                    // Fills the CPU's properties from the project's settings for its ISA; a read
                    // failure throws before doSave, so nothing is saved and cause[0] is set.
                    ccsWC.setProjectDebugProperties(cpu.getFullPath(), cpu.getISA(), project);
                }
                else
                {
                    // Empty arrays set no property but still record the CPU's ISA and store an
                    // empty properties map for it.
                    ccsWC.setDebuggerProperty(cpu.getFullPath(), cpu.getISA(), new String[0], new Object[0]);
                }
            }
            return new ILaunchConfiguration[] { wc.doSave() };
        }
        catch (LaunchValidationException e)
        {
            // Callers must pass an array of at least one element.
            cause[0] = e;
        }
        catch (CoreException e)
        {
            CCStudioPlugin.log(e);
        }
        return new ILaunchConfiguration[0];
    }
}
