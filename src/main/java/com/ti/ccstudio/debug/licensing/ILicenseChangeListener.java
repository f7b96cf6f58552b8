package com.ti.ccstudio.debug.licensing;

/**
 * Told by the LicenseManager of each answer of the licence server.
 */
public interface ILicenseChangeListener
{
    void licenseChanged(LicenseChangeEvent event);
}
