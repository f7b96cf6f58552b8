package com.ti.ccstudio.core;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

/**
 * Logging entry point of the core classes; the entries go to the platform log.
 */
public class CCStudioPlugin
{
    /**
     * Logs an error status for the exception.
     * @param e the exception to log
     */
    public static void log(Throwable e)
    {
        CCSDebugUIPlugin.log(e);
    }
}
