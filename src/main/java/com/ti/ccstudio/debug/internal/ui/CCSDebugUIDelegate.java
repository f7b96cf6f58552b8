package com.ti.ccstudio.debug.internal.ui;

import com.ti.ccstudio.debug.launch.LaunchValidationException;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Talks to the user on behalf of the debug core classes.
 */
public class CCSDebugUIDelegate
{
    public static final CCSDebugUIDelegate INSTANCE = new CCSDebugUIDelegate();

    private CCSDebugUIDelegate()
    {
    }

    /**
     * Tells the user why a launch failed, in an error dialog on the UI thread.
     * @param cause why the launch failed
     * @param wait whether to return only once the user has closed the dialog
     */
    public void promptLaunchFailed(final LaunchValidationException cause, boolean wait)
    {
        Display display = PlatformUI.getWorkbench().getDisplay();
        Runnable prompt = new Runnable()
        {
            public void run()
            {
                MessageDialog.openError(display.getActiveShell(), CCSDebugUIMessages.LaunchFailed_title,
                                cause.getMessage());
            }
        };

        if (wait)
        {
            display.syncExec(prompt);
        }
        else
        {
            display.asyncExec(prompt);
        }
    }
}
