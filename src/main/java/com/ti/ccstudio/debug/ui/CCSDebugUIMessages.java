/*
 * Holds the debug UI's texts in public static String fields that NLS fills once, when the class is
 * first used, from the messages bundle; each field's name is its key in the bundle.
 */
package com.ti.ccstudio.debug.ui;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of the CCS debug UI, from messages.properties.
 */
public class CCSDebugUIMessages extends NLS
{
    /**
     * The base name resolves to messages.properties in this package.
     */
    private static final String BUNDLE_NAME = "com.ti.ccstudio.debug.ui.messages"; //$NON-NLS-1$

    public static String Debug_Properties_Error_TARGET_CONFIG_FILE_NOT_SPECIFIED;
    public static String Debug_Properties_Error_TARGET_CONFIG_FILE_INVALID;
    public static String Debug_Properties_Error_NO_CONFIGURATION;
    public static String LaunchValidation_TARGET_CONFIG_FILE_NOT_ACCESSIBLE;
    public static String LaunchValidation_TARGET_CONFIG_FILE_INVALID;
    public static String LaunchValidation_PROJECT_DEBUG_PROPERTIES_NOT_ACCESSIBLE;
    public static String LaunchFailed_title;
    public static String LicenseExpiryBox_title;
    public static String LicenseDialog_activateFreeicense_err;
    public static String LicenseInfoDialog_title;
    public static String LicenseInfoDialog_type;
    public static String LicenseInfoDialog_status;
    public static String LicenseInfoDialog_setup;
    public static String LicenseSetupWizard_title;

    static
    {
        // Sets each public static String field from the bundle entry of the same name, so a field
        // without an entry is not filled with that entry's text.
        NLS.initializeMessages(BUNDLE_NAME, CCSDebugUIMessages.class);
    }

    /**
     * Only the static fields are used, so no instance is made.
     */
    private CCSDebugUIMessages()
    {
    }
}
