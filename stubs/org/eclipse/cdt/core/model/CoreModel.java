package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Stand-in for CDT's CoreModel (CDT is not served by any registry): only the C nature check.
 */
public class CoreModel
{
    /**
     * @return whether the project has the C nature
     */
    public static boolean hasCNature(IProject project)
    {
        try
        {
            return project.hasNature("org.eclipse.cdt.core.cnature"); //$NON-NLS-1$
        }
        catch (CoreException e)
        {
            return false;
        }
    }
}
