package com.ti.ccstudio.core.target.config;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Knows which target configuration file is active for a project. The project keeps it in its
 * settings (.settings/com.ti.ccstudio.core.prefs) as a project-relative path.
 */
public class TargetConfigurationManager
{
    public static final TargetConfigurationManager INSTANCE = new TargetConfigurationManager();

    /** Qualifier of the project settings that name the active target configuration */
    public static final String PREFERENCES_QUALIFIER = "com.ti.ccstudio.core"; //$NON-NLS-1$

    /** Project setting that holds the active target configuration's project-relative path */
    public static final String ACTIVE_TARGET_CONFIGURATION = "activeTargetConfiguration"; //$NON-NLS-1$

    private TargetConfigurationManager()
    {
    }

    /**
     * @param project the project to look in
     * @return null when the project does not set an active target configuration, an empty path
     *         when it is set empty, else the file's location
     */
    public IPath getActiveTargetConfiguration(IProject project)
    {
        String path = new ProjectScope(project).getNode(PREFERENCES_QUALIFIER).get(ACTIVE_TARGET_CONFIGURATION, null);

        if (path == null)
        {
            return null;
        }
        if (path.trim().isEmpty())
        {
            return Path.EMPTY;
        }
        return project.getFile(path.trim()).getLocation();
    }
}
