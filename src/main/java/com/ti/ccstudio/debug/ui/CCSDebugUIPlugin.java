/*
 * Activator that keeps the running instance in a static field for getDefault, which is null before
 * start and after stop. Its static helpers wrap a throwable in an error status under the plug-in
 * id and write it to the platform log, without going through getDefault.
 */
package com.ti.ccstudio.debug.ui;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the CCS debug UI plug-in.
 */
public class CCSDebugUIPlugin extends AbstractUIPlugin
{
    public static final String PLUGIN_ID = "com.ti.ccstudio.debug.ui"; //$NON-NLS-1$

    private static CCSDebugUIPlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        // Set only after super.start succeeds, so getDefault gives no half-started instance.
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        // Cleared before super.stop, so callers see no instance while it shuts down.
        plugin = null;
        super.stop(context);
    }

    public static CCSDebugUIPlugin getDefault()
    {
        return plugin;
    }

    /**
     * Logs an error status for the exception.
     */
    public static void log(Throwable e)
    {
        // The status takes the exception's message, which may be null, and code 0.
        log(createStatus(IStatus.ERROR, 0, e.getMessage(), e));
    }

    public static void log(IStatus status)
    {
        // ILog.of finds the log through the bundle of this class.
        ILog.of(CCSDebugUIPlugin.class).log(status);
    }

    public static IStatus createStatus(int severity, int code, String message, Throwable exception)
    {
        return new Status(severity, PLUGIN_ID, code, message, exception);
    }
}
