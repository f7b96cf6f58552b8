package com.ti.ccstudio.core;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import org.eclipse.core.runtime.IPath;

/**
 * Locations of the files that the IDE keeps for its user.
 */
public class PathManager
{
    public static final PathManager INSTANCE = new PathManager();

    private PathManager()
    {
    }

    /**
     * @return an existing folder for per-user setup files
     */
    public IPath getSystemSetupUserDir()
    {
        return CCSDebugUIPlugin.getDefault().getStateLocation();
    }
}
