/*
 * A dialog that shows the licence action LicenseMonitor held when the dialog object was built,
 * with its type, status and message, plus Setup and OK buttons. Setup passes that same action to
 * LicenseMonitor.showLicenseDialog and leaves this dialog open. When no action is available, the
 * labels are skipped and Setup is disabled.
 */
package com.ti.ccstudio.debug.ui.licensing;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.license.ILicenseAction;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the current licence's type, status and message, and opens the licence setup wizard.
 */
public class LicenseInfoDialog extends Dialog
{
    /**
     * CLIENT_ID is the first id JFace leaves free for custom buttons, so it cannot clash with
     * OK_ID.
     */
    private static final int SETUP_ID = IDialogConstants.CLIENT_ID;

    /**
     * Fetched once when the dialog is constructed and not refreshed while it is open.
     */
    private final ILicenseAction licenseAction = LicenseMonitor.INSTANCE.getLicenseAction();

    public LicenseInfoDialog(Shell parentShell)
    {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(CCSDebugUIMessages.LicenseInfoDialog_title);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite) super.createDialogArea(parent);
        if (licenseAction != null)
        {
            new Label(area, SWT.NONE).setText(NLS.bind(CCSDebugUIMessages.LicenseInfoDialog_type,
                            licenseAction.getLicenseType()));
            new Label(area, SWT.NONE).setText(NLS.bind(CCSDebugUIMessages.LicenseInfoDialog_status,
                            licenseAction.getStatusMessage()));
            new Label(area, SWT.WRAP).setText(licenseAction.getDialogMessage());
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        createButton(parent, SETUP_ID, CCSDebugUIMessages.LicenseInfoDialog_setup, false).setEnabled(
                        licenseAction != null);
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId)
    {
        // Setup is handled here without closing; every other id, here only OK, takes the default
        // handling, which closes the dialog.
        if (buttonId == SETUP_ID)
        {
            LicenseMonitor.INSTANCE.showLicenseDialog(getShell(), licenseAction, true);
        }
        else
        {
            super.buttonPressed(buttonId);
        }
    }
}
