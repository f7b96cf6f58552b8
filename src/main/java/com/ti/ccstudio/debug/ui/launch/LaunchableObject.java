/*
 * Works out what an editor or a selection offers to launch. It first looks for a target
 * configuration file through CCSLauncher. Only when there is none does it adapt the editor input,
 * or the selection's first element, to a resource and take its project if that project has the CCS
 * nature. Either field, or both, may be null.
 */
package com.ti.ccstudio.debug.ui.launch;

import com.ti.ccstudio.core.target.config.ITargetConfigurationFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

/**
 * What a selection or an editor offers to launch: a target configuration file, or else the CCS
 * project of the selected or edited resource.
 */
public class LaunchableObject
{
    private ITargetConfigurationFile targetConfig;
    private IProject project;

    public LaunchableObject(IEditorPart editorpart)
    {
        targetConfig = CCSLauncher.getTargetConfigurationFile(editorpart);
        // The project is looked up only when no target configuration file was found, so at most
        // one of the two fields is set.
        if (targetConfig == null && editorpart != null)
        {
            project = getCCSProject(Adapters.adapt(editorpart.getEditorInput(), IResource.class));
        }
    }

    public LaunchableObject(ISelection selection)
    {
        targetConfig = CCSLauncher.getTargetConfigurationFile(selection);
        // Only the first element of a structured selection is considered; other selection kinds
        // leave the project null.
        if (targetConfig == null && selection instanceof IStructuredSelection)
        {
            project = getCCSProject(
                            Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class));
        }
    }

    private static IProject getCCSProject(IResource resource)
    {
        try
        {
            // hasNature throws CoreException for a closed or missing project; the catch below
            // turns that into null.
            if (resource != null && resource.getProject().hasNature("com.ti.ccstudio.core.ccsNature")) //$NON-NLS-1$
            {
                return resource.getProject();
            }
        }
        catch (CoreException e)
        {
            // a closed project is not launched
        }
        return null;
    }

    public IProject getProject()
    {
        return project;
    }

    public ITargetConfigurationFile getTargetConfig()
    {
        return targetConfig;
    }
}
