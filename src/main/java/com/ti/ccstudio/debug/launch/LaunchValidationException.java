package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;

import org.eclipse.osgi.util.NLS;

/**
 * Tells why a launch configuration cannot be had or launched.
 */
public class LaunchValidationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * What is wrong with the launch.
     */
    public enum AttributeError
    {
        TARGET_CONFIG_FILE_NOT_ACCESSIBLE, TARGET_CONFIG_FILE_INVALID, PROJECT_DEBUG_PROPERTIES_NOT_ACCESSIBLE
    }

    private final AttributeError error;
    private final String details;

    /**
     * @param error what is wrong
     * @param details the file, or the detail of the failure
     */
    public LaunchValidationException(AttributeError error, String details)
    {
        super(NLS.bind(switch (error)
        {
            case TARGET_CONFIG_FILE_NOT_ACCESSIBLE -> CCSDebugUIMessages.LaunchValidation_TARGET_CONFIG_FILE_NOT_ACCESSIBLE;
            case TARGET_CONFIG_FILE_INVALID -> CCSDebugUIMessages.LaunchValidation_TARGET_CONFIG_FILE_INVALID;
            case PROJECT_DEBUG_PROPERTIES_NOT_ACCESSIBLE -> CCSDebugUIMessages.LaunchValidation_PROJECT_DEBUG_PROPERTIES_NOT_ACCESSIBLE;
        }, details));
        this.error = error;
        this.details = details;
    }

    public AttributeError getError()
    {
        return error;
    }

    public String getDetails()
    {
        return details;
    }
}
