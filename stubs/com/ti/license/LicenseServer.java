package com.ti.license;

/**
 * Stand-in for the licence server, which cannot be had here. It always refuses: there is no
 * licence, its state is negative, and a free licence cannot be activated. Nothing makes it grant
 * one.
 */
public final class LicenseServer
{
    private LicenseServer()
    {
    }

    /**
     * @param feature the licensed feature, null for the IDE itself
     * @return the refusal
     */
    public static ILicenseAction checkout(String feature)
    {
        return new ILicenseAction()
        {
            public String getLicenseType()
            {
                return ""; //$NON-NLS-1$
            }

            public String getStatusMessage()
            {
                return "No license"; //$NON-NLS-1$
            }

            public String getDialogMessage()
            {
                return "No license server is available, so no license was found."; //$NON-NLS-1$
            }

            public int getState()
            {
                return -1;
            }

            public boolean isLicensed()
            {
                return false;
            }
        };
    }

    /**
     * @return why the free licence was not activated
     */
    public static String activateFreeLicense()
    {
        return "No license server is available to activate a free license."; //$NON-NLS-1$
    }
}
