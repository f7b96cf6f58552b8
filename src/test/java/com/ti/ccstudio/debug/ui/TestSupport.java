/*
 * Test helpers that build workspace projects with natures, files and project-scope preferences.
 * These include the blinky fixture, whose ccxml declares two CPUs under one connection. Other
 * helpers drive the SWT event loop until a condition holds or a titled shell appears, and walk
 * control trees to collect texts or fire a button. waitUntil and onShell take Display.getCurrent,
 * so they must run on the UI thread. onShell polls through timer callbacks, which still fire while
 * a modal dialog runs its own event loop.
 */
package com.ti.ccstudio.debug.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.core.target.config.TargetConfigurationManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Workspace fixtures and UI helpers of the tests.
 */
public final class TestSupport
{
    public static final String CCS_NATURE = "com.ti.ccstudio.core.ccsNature";

    /**
     * Two CPUs with their ISAs under one connection; the launcher tests expect them by the paths
     * XDS110/CORTEX_M4_0 and XDS110/C28xx_CPU1.
     */
    public static final String BOARD_CCXML = "<configurations><configuration id=\"Board\"><connection id=\"XDS110\">"
                    + "<cpu id=\"CORTEX_M4_0\" isa=\"CORTEX_M4\"/><cpu id=\"C28xx_CPU1\" isa=\"TMS320C28XX\"/>"
                    + "</connection></configuration></configurations>";

    private TestSupport()
    {
    }

    /**
     * The "blinky" CCS project: targetConfigs/Board.ccxml active, AutoRun=false as its CORTEX_M4
     * debug property, and a main.c.
     */
    public static IProject blinky() throws Exception
    {
        IProject blinky = ResourcesPlugin.getWorkspace().getRoot().getProject("blinky");
        // The fixture is built only once per workspace, and later calls return the existing
        // project as is, so tests must not alter it.
        if (!blinky.exists())
        {
            project("blinky", "targetConfigs/Board.ccxml", BOARD_CCXML, CCS_NATURE);
            file(blinky, "main.c", "int main() { return 0; }");
            IEclipsePreferences debug = new ProjectScope(blinky).getNode("com.ti.ccstudio.debug");
            // The property is stored under a node named after the ISA, not after a CPU id.
            debug.node("CORTEX_M4").put("AutoRun", "false");
            debug.flush();
        }
        return blinky;
    }

    /**
     * Creates the project anew with the natures; a non-null activeTargetConfiguration is set as
     * its active target configuration, and a non-null ccxml is written there.
     */
    public static IProject project(String name, String activeTargetConfiguration, String ccxml, String... natures)
                    throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists())
        {
            // A forced delete that also removes the contents means each call starts from an empty
            // project.
            project.delete(true, true, null);
        }
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
        description.setNatureIds(natures);
        project.create(description, null);
        project.open(null);
        // The ccxml is created at the active target configuration path, so a non-null ccxml needs
        // a non-null path.
        if (ccxml != null)
        {
            file(project, activeTargetConfiguration, ccxml);
        }
        // An empty string is still stored, which lets tests model a setting that is present but
        // empty.
        if (activeTargetConfiguration != null)
        {
            IEclipsePreferences node = new ProjectScope(project)
                            .getNode(TargetConfigurationManager.PREFERENCES_QUALIFIER);
            node.put(TargetConfigurationManager.ACTIVE_TARGET_CONFIGURATION, activeTargetConfiguration);
            node.flush();
        }
        return project;
    }

    public static IFile file(IProject project, String path, String content) throws Exception
    {
        IFile file = project.getFile(path);
        // Only the immediate parent folder is created; file.create also fails on an existing file,
        // so callers check exists first.
        if (file.getParent() instanceof IFolder && !file.getParent().exists())
        {
            ((IFolder) file.getParent()).create(true, true, null);
        }
        file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
        return file;
    }

    /**
     * Runs the UI's events until the condition holds; fails after 20 seconds.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        Display display = Display.getCurrent();
        // The deadline is 20000 ms from the first check, checked again before each dispatch.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // readAndDispatch returns false when no event is waiting; the 10 ms sleep then avoids
            // a busy loop.
            if (!display.readAndDispatch())
            {
                Thread.sleep(10);
            }
        }
    }

    /**
     * Once a shell with this title opens, even a modal one, runs the step on it (for 20 seconds).
     */
    public static void onShell(final String title, final Consumer<Shell> step)
    {
        final Display display = Display.getCurrent();
        // The first check runs 50 ms from now on the UI thread; with 400 tries at 50 ms each,
        // polling lasts about 20 seconds.
        display.timerExec(50, new Runnable()
        {
            int tries = 400;

            public void run()
            {
                for (Shell shell : display.getShells())
                {
                    // Only a visible shell whose title matches exactly; the step runs once, on the
                    // first such shell, and polling stops.
                    if (title.equals(shell.getText()) && shell.isVisible())
                    {
                        step.accept(shell);
                        return;
                    }
                }
                // After 400 unmatched polls it stops silently; the caller's own waitUntil then
                // fails with a timeout.
                if (--tries > 0)
                {
                    display.timerExec(50, this);
                }
            }
        });
    }

    /**
     * @return the texts of the labels, fields and buttons under the control, one a line
     */
    public static String texts(Control control)
    {
        StringBuilder texts = new StringBuilder();
        // CLabel extends Composite through Canvas, so it must be tested before the Composite
        // branch or its text would be lost; composites are walked depth-first in child order.
        if (control instanceof Label)
        {
            texts.append(((Label) control).getText()).append('\n');
        }
        else if (control instanceof CLabel)
        {
            texts.append(((CLabel) control).getText()).append('\n');
        }
        else if (control instanceof Text)
        {
            texts.append(((Text) control).getText()).append('\n');
        }
        else if (control instanceof Button)
        {
            texts.append(((Button) control).getText()).append('\n');
        }
        else if (control instanceof Composite)
        {
            for (Control child : ((Composite) control).getChildren())
            {
                texts.append(texts(child));
            }
        }
        return texts.toString();
    }

    /**
     * Presses the button with this text under the control.
     */
    public static boolean press(Control control, String text)
    {
        if (control instanceof Button && text.equals(((Button) control).getText()))
        {
            // notifyListeners only delivers a Selection event to the listeners; it does not change
            // a check or radio button's state.
            control.notifyListeners(SWT.Selection, new Event());
            return true;
        }
        if (control instanceof Composite)
        {
            for (Control child : ((Composite) control).getChildren())
            {
                // The search stops at the first matching button found depth-first.
                if (press(child, text))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
