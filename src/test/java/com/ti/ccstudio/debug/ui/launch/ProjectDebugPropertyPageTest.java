/*
 * Drives the project Debug property page through a real workbench Properties dialog and checks
 * what it shows and what it saves. open closes any dialog left over from an earlier call, opens a
 * non-blocking dialog on the page and returns the selected page. Tests therefore reopen the page
 * to read saved values afresh, and close tears down the last dialog after each test. field finds a
 * property's Text through the Label placed just before it in the page's client area.
 */
package com.ti.ccstudio.debug.ui.launch;

import static com.ti.ccstudio.debug.ui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.launch.LaunchValidationException;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectDebugPropertyPageTest
{
    private static final String PAGE_ID = "com.ti.ccstudio.debug.ui.launch.ProjectDebugPropertyPage";
    private static final String C_NATURE = "org.eclipse.cdt.core.cnature";
    private static final String BREAKPOINT_NATURE = "com.ti.ccstudio.debug.ccsBreakpointNature";

    private PreferenceDialog dialog;

    /** Opens the project's Properties dialog on the Debug page, as the workbench does. */
    private ProjectDebugPropertyPage open(IProject project)
    {
        // Closing the previous dialog keeps at most one open, so the field always holds the dialog
        // that close shuts after the test.
        if (dialog != null)
        {
            dialog.close();
        }
        // The displayed-ids array limits the dialog to this one page, and PAGE_ID selects it, so
        // getSelectedPage returns the Debug page.
        dialog = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getShell(), project, PAGE_ID, new String[] { PAGE_ID }, null);
        // Without this, open would block until the dialog closed, and the test could never reach
        // the page.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return (ProjectDebugPropertyPage) dialog.getSelectedPage();
    }

    @AfterEach
    void close()
    {
        // Every test calls open at least once, so dialog is set by the time this runs.
        dialog.close();
    }

    /** The field of the property shown in the page. */
    private static Text field(ProjectDebugPropertyPage page, String property)
    {
        Control[] controls = page.clientArea.getChildren();
        // The loop stops one short of the end because the field is read at i + 1; it assumes each
        // property is a Label followed directly by its Text.
        for (int i = 0; i < controls.length - 1; i++)
        {
            if (controls[i] instanceof Label && property.equals(((Label) controls[i]).getText()))
            {
                return (Text) controls[i + 1];
            }
        }
        // fail throws, so its generic return only lets the method end with a Text result.
        return fail("no field " + property);
    }

    @Test
    void ccsProjectPageEditsSavesAndRestoresTheCPUsDebugProperties() throws Exception
    {
        IProject blinky = blinky();
        ProjectDebugPropertyPage page = open(blinky);
        // The page lists the project's CPUs first, one board/CPU pair per line, in this order.
        assertTrue(texts(page.clientArea).startsWith("XDS110/C28xx_CPU1\nXDS110/CORTEX_M4_0\n"));
        field(page, "AutoRun").setText("true");
        assertTrue(page.performOk());

        // Reopening builds the page again, so the AutoRun value read here is the one that
        // performOk stored.
        page = open(blinky);
        assertEquals("true", field(page, "AutoRun").getText());
        // performDefaults only resets the field on the page; false is stored by the following
        // performOk, which the last reopen confirms.
        page.performDefaults();
        assertEquals("false", field(page, "AutoRun").getText());
        assertTrue(page.performOk());
        assertEquals("false", field(open(blinky), "AutoRun").getText());
    }

    @Test
    void missingOrInvalidTargetConfigurationShowsTheErrorText() throws Exception
    {
        // A project without a target configuration file shows this message as its only line of
        // text.
        assertEquals(CCSDebugUIMessages.Debug_Properties_Error_TARGET_CONFIG_FILE_NOT_SPECIFIED + "\n",
                        texts(open(project("unset_page", null, null, CCS_NATURE)).clientArea));

        // The ccxml content breaks off in the middle of an element, so parsing it fails.
        IProject broken = project("broken_page", "Board.ccxml", "<configurations><cpu", CCS_NATURE);
        // The same parser produces the expected details, so the page must show the invalid-file
        // message formatted with exactly those details.
        LaunchValidationException invalid = assertThrows(LaunchValidationException.class,
                        () -> CPUWrapper.newCPUWrappers(broken.getFile("Board.ccxml").getLocation().toOSString(), true));
        assertEquals(MessageFormat.format(CCSDebugUIMessages.Debug_Properties_Error_TARGET_CONFIG_FILE_INVALID,
                        invalid.getDetails()) + "\n", texts(open(broken).clientArea));
    }

    @Test
    void cProjectCheckboxAddsAndRemovesTheBreakpointNature() throws Exception
    {
        // The breakpoint nature starts in the middle of the list; performOk with no changes must
        // leave the nature order as it is.
        IProject plain = project("plain_c", null, null, C_NATURE, BREAKPOINT_NATURE, "org.example.other");
        assertTrue(open(plain).performOk());
        assertArrayEquals(new String[] { C_NATURE, BREAKPOINT_NATURE, "org.example.other" },
                        plain.getDescription().getNatureIds());

        // On a C project the checkbox is the first child of the client area, and it starts checked
        // when the breakpoint nature is present.
        Button box = (Button) open(plain).clientArea.getChildren()[0];
        assertTrue(box.getSelection());
        box.setSelection(false);
        // setSelection alone fires no event, so the Selection notification is what lets the page
        // see the change.
        box.notifyListeners(SWT.Selection, new Event());
        // The page comes from dialog because the open call above was not kept in a variable.
        assertTrue(((ProjectDebugPropertyPage) dialog.getSelectedPage()).performOk());
        // Unchecking removes only the breakpoint nature and keeps the others in order.
        assertArrayEquals(new String[] { C_NATURE, "org.example.other" }, plain.getDescription().getNatureIds());

        ProjectDebugPropertyPage page = open(plain);
        box = (Button) page.clientArea.getChildren()[0];
        box.setSelection(true);
        box.notifyListeners(SWT.Selection, new Event());
        assertTrue(page.performOk());
        // Checking the box again appends the nature at the end instead of putting it back in its
        // old place.
        assertArrayEquals(new String[] { C_NATURE, "org.example.other", BREAKPOINT_NATURE },
                        plain.getDescription().getNatureIds());

        page = open(plain);
        // The checkbox defaults to unchecked, and saving that default removes the nature.
        page.performDefaults();
        assertFalse(((Button) page.clientArea.getChildren()[0]).getSelection());
        assertTrue(page.performOk());
        assertArrayEquals(new String[] { C_NATURE, "org.example.other" }, plain.getDescription().getNatureIds());
    }

    @Test
    void projectWithNeitherNatureShowsAnEmptyPage() throws Exception
    {
        ProjectDebugPropertyPage page = open(project("plain", null, null));
        // With neither the C nature nor the CCS nature the page adds no controls, and saving still
        // succeeds.
        assertEquals(0, page.clientArea.getChildren().length);
        assertTrue(page.performOk());
    }
}
