/*
 * Project property page for debug settings. For projects with the CCS nature it defers to
 * BaseDebugPropertyPage: it supplies the project's launch configuration, seeds per-CPU debug
 * properties from the project and maps target configuration errors to messages. For other C
 * projects it shows a single checkbox that adds or removes the CCS breakpoint nature. That path
 * tracks initialValue, whether the nature was present when the page was built, and currentValue,
 * the checkbox state. performOk changes the project description only when the two differ, and the
 * change runs as a workspace operation scoped to the project's modify rule.
 */
package com.ti.ccstudio.debug.ui.launch;

import com.ti.ccstudio.core.CCStudioPlugin;
import com.ti.ccstudio.core.target.config.TargetConfigurationManager;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.debug.launch.LaunchConfigurationFactory;
import com.ti.ccstudio.debug.launch.LaunchValidationException;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;

import java.text.MessageFormat;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Property page for the debug launch configuration of the Project
 */
public class ProjectDebugPropertyPage extends BaseDebugPropertyPage
{

    /*
     * (non-Javadoc)
     * @see
     * com.ti.ccstudio.debug.ui.launch.BaseDebugPropertyPage#getLaunchConfig(com.ti.ccstudio.debug.launch.LaunchValidationException
     * [])
     */
    @Override
    protected ILaunchConfiguration getLaunchConfig(LaunchValidationException[] cause)
    {
        // Returns null when the page element is not a project. Otherwise it creates a
        // configuration if needed, using the select-CPUs prompt id, and hands back only the first
        // one.
        IProject project = getProject();

        if (project == null)
        {
            return null;
        }

        ILaunchConfiguration[] configs = LaunchConfigurationFactory.INSTANCE.getLaunchConfiguration(project, true, cause,
                        CCSLaunchConfig.ID_PROMPT_SELECT_CPUS_DEBUG_PROPERTIES);

        if (configs != null && configs.length > 0)
        {
            return configs[0];
        }

        return null;
    }

    private IProject getProject()
    {
        // The page element is an IAdaptable; anything that is not itself an IProject is treated as
        // having no project.
        IAdaptable project = getElement();

        return (project instanceof IProject) ? (IProject) project : null;
    }

    /**
     * Set default properties for the project
     */
    @Override
    protected void setDefaultProperties()
    {
        // Only CPUs or groups that have an ISA and whose configured project equals this page's
        // project get their debug properties set from the project. All others keep their defaults.
        if (!cpuSelectionHelper.hasCPUsorGroups())
        {
            return;
        }

        CCSLaunchConfigWorkingCopy ccsWC = new CCSLaunchConfigWorkingCopy(launchConfigWorkingCopy);

        for (String cpuOrGroup : cpuSelectionHelper.getCPUsorGroups())
        {
            String isa = cpuSelectionHelper.getISAFor(cpuOrGroup);

            if (isa == null)
            {
                continue;
            }

            IProject project = ccsWC.getProject(cpuOrGroup);

            /* TODO: Here we look only if the Project name matches the property page project name
             * But, in case properties specified by target name (not by CPU name, for example),
             * this might fail. We need to improve here to find every project associated with
             * the target for all CPUs
             */

            if (project != null && project.equals(getProject()))
            {
                try
                {
                    ccsWC.setProjectDebugProperties(cpuOrGroup, isa, project);
                }
                catch (LaunchValidationException e)
                {
                    // nothing to do, so leaving the properties at default values
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ti.ccstudio.debug.ui.launch.BaseDebugPropertyPage#getErrorString(com.ti.ccstudio.debug.launch.LaunchValidationException
     * )
     */
    @Override
    protected String getErrorString(LaunchValidationException cause)
    {
        // Two errors get project-specific text: an inaccessible target file is reported as "not
        // specified" only when the project has no active .ccxml, or an empty path with zero
        // segments, and an invalid file is formatted with the exception details. Every other case,
        // including a missing project or a null cause, falls through to the base message.
        if ((getProject() != null) && (cause != null))
        {
            if (cause.getError().equals(LaunchValidationException.AttributeError.TARGET_CONFIG_FILE_NOT_ACCESSIBLE))
            {
                IPath activeCCXML = TargetConfigurationManager.INSTANCE.getActiveTargetConfiguration(getProject());
                if (activeCCXML == null || activeCCXML.segmentCount() == 0)
                {
                    return CCSDebugUIMessages.Debug_Properties_Error_TARGET_CONFIG_FILE_NOT_SPECIFIED;
                }
            }

            if (cause.getError().equals(LaunchValidationException.AttributeError.TARGET_CONFIG_FILE_INVALID))
            {
                return MessageFormat.format(CCSDebugUIMessages.Debug_Properties_Error_TARGET_CONFIG_FILE_INVALID,
                                cause.getDetails());
            }
        }
        return super.getErrorString(cause);
    }

    /**
     * For a non-CCS project, adds a checkbox to enable CCS breakpoints. The
     * checkbox is displayed if the project is a C project. If the checkbox is
     * checked, CCSBreakpointNature is added to the project.
     */
    @Override
    protected Control createContents(Composite parent)
    {
        // CCS projects get the full base-class page. All other projects get a bare composite,
        // which holds the checkbox only for C projects.
        if (isCCSProject())
        {
            return super.createContents(parent);
        }

        Composite comp = new Composite(parent, SWT.NONE);
        clientArea = comp;

        GridLayout topLayout = new GridLayout();
        topLayout.numColumns = getNumColumns();

        comp.setLayout(topLayout);
        GridData gd = new GridData(GridData.FILL_BOTH);
        comp.setLayoutData(gd);
        Dialog.applyDialogFont(comp);

        // Snapshot of the nature at page creation; performOk compares against it to decide whether
        // the project must change.
        initialValue = hasCCSBreakpointNature();
        currentValue = initialValue;

        // Without a C nature no button is created and ccsBreakpointsBtn stays null. performOk and
        // performDefaults use showCheckbox to avoid touching it.
        if (isCProject())
        {
            ccsBreakpointsBtn = new Button(comp, SWT.CHECK);
            ccsBreakpointsBtn.setSelection(initialValue);
            ccsBreakpointsBtn.setText("Enable Code Composer Breakpoints Support");
            ccsBreakpointsBtn.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    currentValue = ccsBreakpointsBtn.getSelection();
                }
            });
        }
        return comp;
    }

    /**
     * State for the non-CCS checkbox path only; the CCS path keeps its state in the base class.
     */
    boolean initialValue = false;
    boolean currentValue = false;
    Button ccsBreakpointsBtn = null;

    @Override
    public boolean performOk()
    {
        if (isCCSProject())
        {
            return super.performOk();
        }

        // Non-C projects have no checkbox, so there is nothing to apply and the page closes
        // successfully.
        if (!showCheckbox())
        {
            return true;
        }

        if (initialValue == currentValue)
        {
            // no change to current status
            return true;
        }

        // The page still returns true even if changing the nature fails; such failures are only
        // logged.
        setCCSBreakpointNature(currentValue);

        return true;
    }

    @Override
    protected void performDefaults()
    {
        // For the checkbox path, defaults reset only the checkbox to unchecked. The project itself
        // changes only when OK applies currentValue.
        if (isCCSProject())
        {
            super.performDefaults();
        }

        if (!showCheckbox())
        {
            return;
        }

        currentValue = false;
        ccsBreakpointsBtn.setSelection(currentValue);
    }

    private boolean isCProject()
    {
        IProject p = getProject();

        // The C-nature test is delegated to CDT's CoreModel for the page's project.
        return CoreModel.hasCNature(p);
    }

    /**
     * A CoreException from the nature query, for example when the project cannot be read, counts
     * as not being a CCS project.
     */
    private boolean isCCSProject()
    {
        IProject p = getProject();
        try
        {
            if (p.hasNature("com.ti.ccstudio.core.ccsNature"))
            {
                return true;
            }
        }
        catch (CoreException e)
        {
            return false;
        }
        return false;
    }

    /**
     * True exactly for C projects without the CCS nature, which are the projects for which
     * createContents built the checkbox.
     */
    private boolean showCheckbox()
    {
        if (isCProject() && !isCCSProject())
        {
            return true;
        }
        return false;
    }

    /**
     * A failed nature query is reported as not having the nature.
     */
    private boolean hasCCSBreakpointNature()
    {
        IProject p = getProject();

        try
        {
            return p.hasNature("com.ti.ccstudio.debug.ccsBreakpointNature");
        }
        catch (CoreException e)
        {
            return false;
        }
    }

    private void setCCSBreakpointNature(final boolean add)
    {
        try
        {
            // XOR is true when the intent already holds. add=true with the nature present gives
            // true^false=true, and add=false with it absent gives false^true=true, so both return.
            // Only add=true without the nature, or add=false with it, proceeds.
            if (add ^ !hasCCSBreakpointNature())
            {
                // natures are consistent with intent; do nothing

                return;
            }

            final IProject project = getProject();

            IWorkspace ws = ResourcesPlugin.getWorkspace();

            // Runs under the project's modify rule with AVOID_UPDATE, so resource change
            // notifications are batched until the operation ends.
            ws.run(new IWorkspaceRunnable()
            {
                @Override
                public void run(IProgressMonitor monitor) throws CoreException
                {
                    // The description is read inside the operation, so the nature list reflects
                    // the project state at the time the change runs.
                    IProjectDescription projectDescription = project.getDescription();

                    String[] natures = projectDescription.getNatureIds();

                    String[] newNatures = null;

                    if (!add)
                    {
                        // Remove Nature

                        int index = -1;

                        // Only the first occurrence of the nature id is located and removed.
                        for (int i = 0; i < natures.length; i++)
                        {
                            if ("com.ti.ccstudio.debug.ccsBreakpointNature".equals(natures[i]))
                            {
                                index = i;
                                break;
                            }
                        }

                        if (index >= 0)
                        {
                            // Removal copies around the found index: with natures [a, X, b] and
                            // index 1, the first copy takes [a], and the second moves b into
                            // position 1, giving [a, b].
                            newNatures = new String[natures.length - 1];
                            System.arraycopy(natures, 0, newNatures, 0, index);
                            System.arraycopy(natures, index + 1, newNatures, index, natures.length - index - 1);
                        }
                    }
                    else
                    {
                        // Add Nature

                        newNatures = new String[natures.length + 1];
                        // The nature id is appended after all existing natures, so their order is
                        // kept.
                        System.arraycopy(natures, 0, newNatures, 0, natures.length);
                        newNatures[natures.length] = "com.ti.ccstudio.debug.ccsBreakpointNature";
                    }

                    // Stays null when removal found no matching id, and the description is then
                    // left unchanged.
                    if (newNatures != null)
                    {
                        projectDescription.setNatureIds(newNatures);
                        // AVOID_NATURE_CONFIG updates the nature list without running the natures'
                        // configure or deconfigure steps.
                        project.setDescription(projectDescription, IResource.AVOID_NATURE_CONFIG, monitor);
                    }
                }
            }, ws.getRuleFactory().modifyRule(project), IWorkspace.AVOID_UPDATE, null);
        }
        catch (CoreException cx)
        {
            // The failure is logged and not rethrown, so performOk still reports success.
            CCStudioPlugin.log(cx);
        }
    }
}
