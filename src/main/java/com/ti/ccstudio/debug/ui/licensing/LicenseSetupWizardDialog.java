package com.ti.ccstudio.debug.ui.licensing;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog that the licence setup wizard runs in.
 */
public class LicenseSetupWizardDialog extends WizardDialog
{
    public LicenseSetupWizardDialog(Shell parentShell, IWizard wizard)
    {
        super(parentShell, wizard);
    }
}
