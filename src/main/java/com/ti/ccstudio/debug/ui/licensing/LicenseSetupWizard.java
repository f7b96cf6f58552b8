package com.ti.ccstudio.debug.ui.licensing;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.license.ILicenseAction;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Licence setup wizard: shows what the licence server said; on Finish the caller checks the
 * licence again.
 */
public class LicenseSetupWizard extends Wizard
{
    private final ILicenseAction licenseAction;

    /**
     * @param shell the shell the wizard is opened from
     * @param licenseAction the licence server's last answer
     */
    public LicenseSetupWizard(Shell shell, ILicenseAction licenseAction)
    {
        this.licenseAction = licenseAction;
        setWindowTitle(CCSDebugUIMessages.LicenseSetupWizard_title);
    }

    @Override
    public void addPages()
    {
        WizardPage page = new WizardPage("license") //$NON-NLS-1$
        {
            public void createControl(Composite parent)
            {
                Label message = new Label(parent, SWT.WRAP);
                message.setText(licenseAction.getDialogMessage());
                setControl(message);
            }
        };
        page.setTitle(licenseAction.getStatusMessage());
        addPage(page);
    }

    @Override
    public boolean performFinish()
    {
        return true;
    }
}
