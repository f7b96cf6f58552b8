package com.ti.ccstudio.debug.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Launch delegate of the CCS launch configuration type: it creates the CCSLaunch, checks the
 * target configuration file and marks the session initialized. Connecting to the board is the
 * device's part and is not rebuilt here, so a session ends at initialized.
 */
public class CCSLaunchDelegate extends LaunchConfigurationDelegate
{
    @Override
    public ILaunch getLaunch(ILaunchConfiguration configuration, String mode)
    {
        return new CCSLaunch(configuration, mode);
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
                    throws CoreException
    {
        try
        {
            CPUWrapper.newCPUWrappers(new CCSLaunchConfig(configuration).getTargetConfigFile(), true);
        }
        catch (LaunchValidationException e)
        {
            throw new CoreException(Status.error(e.getMessage(), e));
        }
        ((CCSLaunch) launch).setInitialized();
    }
}
