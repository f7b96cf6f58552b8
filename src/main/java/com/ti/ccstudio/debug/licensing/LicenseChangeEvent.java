package com.ti.ccstudio.debug.licensing;

import com.ti.license.ILicenseAction;

import java.util.EventObject;

/**
 * The licence server's answer to a licence request, and who asked for it.
 */
public class LicenseChangeEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final transient ILicenseAction licenseAction;

    /**
     * @param source who asked for the licence
     * @param licenseAction the server's answer
     */
    public LicenseChangeEvent(Object source, ILicenseAction licenseAction)
    {
        super(source);
        this.licenseAction = licenseAction;
    }

    public ILicenseAction getLicenseAction()
    {
        return licenseAction;
    }
}
