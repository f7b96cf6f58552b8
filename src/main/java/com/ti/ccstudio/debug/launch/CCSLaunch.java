package com.ti.ccstudio.debug.launch;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;

/**
 * A CCS debug session. It may hold no process, so it keeps its own terminated state.
 */
public class CCSLaunch extends Launch
{
    private volatile boolean initialized;
    private volatile boolean terminated;

    public CCSLaunch(ILaunchConfiguration configuration, String mode)
    {
        super(configuration, mode, null);
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Marks the session as set up; from then on it can be terminated through CCSLauncher.
     */
    public void setInitialized()
    {
        initialized = true;
    }

    /**
     * @return location of the session's target configuration file
     */
    public String getTargetConfigFile()
    {
        return new CCSLaunchConfig(getLaunchConfiguration()).getTargetConfigFile();
    }

    @Override
    public boolean canTerminate()
    {
        return !terminated;
    }

    @Override
    public boolean isTerminated()
    {
        return terminated;
    }

    @Override
    public void terminate() throws DebugException
    {
        if (!terminated)
        {
            terminated = true;
            super.terminate();
            fireTerminate();
        }
    }
}
