package com.ti.license;

/**
 * Stand-in for the licence server's client API (not served by any registry): the answer of the
 * licence server to a licence request.
 */
public interface ILicenseAction
{
    /** @return the licence type, empty when there is no licence */
    String getLicenseType();

    /** @return the licence's status, e.g. "Evaluation expires in 3 Days" */
    String getStatusMessage();

    /** @return the text that tells the user about the licence */
    String getDialogMessage();

    /** @return the licence state, negative when there is no licence */
    int getState();

    boolean isLicensed();
}
