package com.ti.ccstudio.debug.ui.licensing;

import org.eclipse.ui.IStartup;

/**
 * Starts the licence monitor when the workbench starts.
 */
public class LicenseStartup implements IStartup
{
    @Override
    public void earlyStartup()
    {
        LicenseMonitor.INSTANCE.start();
    }
}
