/*
 * Exercises the license monitor singleton against a live workbench: its status-bar field in each
 * window, the expiry warning, the info dialog with its setup wizard, and its listener registration
 * on debug sessions. MONITOR keeps its state from one test method to the next, so the numbered
 * tests run in Order sequence, and the session test, which has no Order, runs after them. Startup
 * first sees the server's refusal. The later tests feed actions through licenseChanged and wait
 * for the license manager's jobs to finish before reading the field. freeLicenseFailures counts
 * the free-license error message in the platform log.
 */
package com.ti.ccstudio.debug.ui.licensing;

import static com.ti.ccstudio.debug.ui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.ccstudio.debug.licensing.LicenseChangeEvent;
import com.ti.ccstudio.debug.licensing.LicenseManager;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.targetStatus.statusBar.CCSStatusBar;
import com.ti.license.ILicenseAction;

import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenseMonitorTest
{
    private static final LicenseMonitor MONITOR = LicenseMonitor.INSTANCE;

    private static IWorkbenchWindow window()
    {
        // The first window is taken as the main window; the second window opened by one test is
        // closed before that test ends.
        return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
    }

    /** The licence field in the window's status trim. */
    private static CLabel field(IWorkbenchWindow window)
    {
        CCSStatusBar bar = MONITOR.getStatusBar(window);
        // Returns null when the monitor holds no status bar for the window; otherwise the licence
        // label is the first child of the bar's control.
        return bar == null ? null : (CLabel) ((Composite) bar.getControl()).getChildren()[0];
    }

    private static boolean shows(IWorkbenchWindow window, String text)
    {
        // A field must exist, show the given text and be visible; waitUntil polls this because the
        // monitor updates the field asynchronously.
        return field(window) != null && text.equals(field(window).getText()) && field(window).isVisible();
    }

    private static ILicenseAction action(String type, String status, String message)
    {
        // A fixed action with state 0 and isLicensed true, unlike the server's refusal, which has
        // state -1 and no licence.
        return new ILicenseAction()
        {
            public String getLicenseType()
            {
                return type;
            }

            public String getStatusMessage()
            {
                return status;
            }

            public String getDialogMessage()
            {
                return message;
            }

            public int getState()
            {
                return 0;
            }

            public boolean isLicensed()
            {
                return true;
            }
        };
    }

    /** Hands the action to the monitor and waits until the status fields are updated. */
    private void feed(ILicenseAction action) throws InterruptedException
    {
        MONITOR.licenseChanged(new LicenseChangeEvent(this, action));
        // licenseChanged runs its work as jobs in the license manager's family, and an empty find
        // result means all of them have finished.
        waitUntil(() -> Job.getJobManager().find(LicenseManager.INSTANCE.getJobFamily()).length == 0);
    }

    private static int freeLicenseFailures() throws Exception
    {
        String log = Files.readString(Platform.getLogFileLocation().toFile().toPath());
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the occurrences; for example, two messages give three pieces and a count of 2.
        return log.split(CCSDebugUIMessages.LicenseDialog_activateFreeicense_err, -1).length - 1;
    }

    @Test
    @Order(1)
    void startupShowsTheServersRefusalAndTriesOneFreeLicense() throws Exception
    {
        // At startup the monitor checks out a licence; the test waits until that action exists and
        // its status message is shown.
        waitUntil(() -> MONITOR.getLicenseAction() != null
                        && shows(window(), MONITOR.getLicenseAction().getStatusMessage()));
        assertTrue(MONITOR.getLicenseAction().getState() < 0);
        assertFalse(MONITOR.getLicenseAction().isLicensed());
        waitUntil(() -> {
            try
            {
                return freeLicenseFailures() > 0;
            }
            catch (Exception e)
            {
                return false;
            }
        });
        // The pause gives any repeated free-licence attempt time to reach the log, so a count of
        // exactly one shows there was a single try.
        Thread.sleep(1500);
        assertEquals(1, freeLicenseFailures());
        assertTrue(Files.readString(Platform.getLogFileLocation().toFile().toPath())
                        .contains(LicenseManager.INSTANCE.getLastError()));
    }

    @Test
    @Order(2)
    void windowOpenedLaterAndItsPerspectiveChangesUpdateItsField() throws Exception
    {
        // The status from startup is what a newly opened window's field should show.
        String status = MONITOR.getLicenseAction().getStatusMessage();
        IWorkbenchWindow second = PlatformUI.getWorkbench().openWorkbenchWindow(ResourcesPlugin.getWorkspace()
                        .getRoot());
        waitUntil(() -> shows(second, status));
        // Writing a stale text into the field shows that the perspective reset, and not a leftover
        // value, restores the status.
        MONITOR.getStatusBar(second).setStatus("stale");
        MONITOR.getStatusBar(second).update();
        second.getActivePage().resetPerspective();
        waitUntil(() -> shows(second, status));
        second.close();
    }

    @Test
    @Order(3)
    void evaluationFieldTooltipAndExpiryWarning() throws Exception
    {
        AtomicReference<String> warning = new AtomicReference<String>();
        // The handler is registered before the feed because the warning box opens during it; it
        // records the shell's text and closes the shell so the test does not hang.
        onShell(CCSDebugUIMessages.LicenseExpiryBox_title, shell -> {
            warning.set(texts(shell));
            shell.close();
        });
        // A one-day evaluation brings up the expiry warning, and the field shows the licence type
        // with the dialog message as its tooltip.
        feed(action("Evaluation", "Evaluation expires in 1 Days", "One day left"));
        waitUntil(() -> warning.get() != null);
        assertTrue(warning.get().contains("One day left"));
        assertTrue(shows(window(), "Evaluation"));
        assertEquals("One day left", field(window()).getToolTipText());

        warning.set(null);
        // Three days left brings no warning, as the null check after the later feeds confirms,
        // while the tooltip still follows the dialog message.
        feed(action("Evaluation", "Evaluation expires in 3 Days", "Three days left"));
        assertEquals("Three days left", field(window()).getToolTipText());
        feed(action("Full", "Licensed", "Licensed to you"));
        assertTrue(shows(window(), "Full"));
        // A licence that is not an evaluation clears the tooltip.
        assertEquals("", field(window()).getToolTipText());
        assertNull(warning.get());

        CCSStatusBar bar = MONITOR.getStatusBar(window());
        // While the bar is removed the monitor does not update it, so after it is added back it
        // still shows Full, not Other.
        MONITOR.removeStatusBar(bar);
        feed(action("Other", "Licensed", ""));
        MONITOR.addStatusBar(bar);
        assertTrue(shows(window(), "Full"));
    }

    @Test
    @Order(4)
    void fieldDoubleClickOpensTheInfoDialogAndItsSetupWizardWhoseOkRechecks() throws Exception
    {
        feed(action("Pro", "Active", "Licensed to you"));
        AtomicReference<String> info = new AtomicReference<String>();
        // The handlers nest: the wizard handler is set before the setup button opens the wizard,
        // and OK is pressed after the wizard finishes.
        onShell(CCSDebugUIMessages.LicenseInfoDialog_title, shell -> {
            info.set(texts(shell));
            onShell(CCSDebugUIMessages.LicenseSetupWizard_title, wizard -> press(wizard, IDialogConstants.FINISH_LABEL));
            press(shell, CCSDebugUIMessages.LicenseInfoDialog_setup);
            press(shell, IDialogConstants.OK_LABEL);
        });
        // Double-clicking the field opens the info dialog.
        field(window()).notifyListeners(SWT.MouseDoubleClick, new Event());

        assertTrue(info.get().contains(NLS.bind(CCSDebugUIMessages.LicenseInfoDialog_type, "Pro")));
        assertTrue(info.get().contains(NLS.bind(CCSDebugUIMessages.LicenseInfoDialog_status, "Active")));
        assertTrue(info.get().contains("Licensed to you"));
        // OK makes the monitor check the licence again, and the server's refusal then replaces the
        // Pro action in the field.
        waitUntil(() -> MONITOR.getLicenseAction().getState() < 0
                        && shows(window(), MONITOR.getLicenseAction().getStatusMessage()));
    }

    @Test
    void sessionConnectionAddsAndRemovesTheMonitorAsServiceEventListener() throws Exception
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        DsfSession session = DsfSession.startSession(executor);
        MONITOR.connectToSession(session);
        // Waiting for an empty task on the single-thread executor makes sure that any work queued
        // there before it has already run.
        executor.submit(() -> null).get();
        assertTrue(session.isServiceEventListener(MONITOR));
        MONITOR.disconnectFromSession(session);
        executor.submit(() -> null).get();
        assertFalse(session.isServiceEventListener(MONITOR));

        // Ending the session shuts its executor down, and connecting to an ended session must not
        // register the monitor.
        DsfSession.endSession(session);
        MONITOR.connectToSession(session);
        assertFalse(session.isServiceEventListener(MONITOR));
    }
}
