/*
 * Integration tests of CCSLauncher that run in a workbench against the blinky fixture. They launch
 * from selections, editors, paths and scripts, and check that configurations are reused. They also
 * check the per-CPU properties and programs written, termination by kind, configuration and
 * target-file queries, and how invalid target configurations are reported. Perspective switching
 * is turned off once. Every launch is removed before each test. launches(n) then runs the UI loop
 * until at least n initialized CCS launches exist, so assertions index launches in the order the
 * manager returns them.
 */
package com.ti.ccstudio.debug.ui.launch;

import static com.ti.ccstudio.debug.ui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.launch.LaunchValidationException;
import com.ti.ccstudio.debug.launch.LaunchValidationException.AttributeError;
import com.ti.ccstudio.debug.launch.ScriptedLaunchInfo;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CCSLauncherTest
{
    private static final ILaunchManager MANAGER = DebugPlugin.getDefault().getLaunchManager();
    private static IProject blinky;
    private static IFile board;

    @BeforeAll
    static void setUp() throws Exception
    {
        blinky = blinky();
        board = blinky.getFile("targetConfigs/Board.ccxml");
        // NEVER stops launches from switching perspective, which would change the page that the
        // editor test opens editors on.
        DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_to_perspective",
                        MessageDialogWithToggle.NEVER);
    }

    @BeforeEach
    void removeLaunches()
    {
        // Removing the previous tests' launches makes counts and indices start from zero in each
        // test.
        MANAGER.removeLaunches(MANAGER.getLaunches());
    }

    /** Waits until the launch manager holds count initialized CCS launches, and returns them. */
    private static List<CCSLaunch> launches(int count) throws InterruptedException
    {
        // The list is filled from inside the condition and cleared on each poll, so it holds only
        // the latest snapshot of initialized launches.
        List<CCSLaunch> launches = new ArrayList<CCSLaunch>();
        waitUntil(() -> {
            launches.clear();
            for (ILaunch launch : MANAGER.getLaunches())
            {
                if (launch instanceof CCSLaunch && ((CCSLaunch) launch).isInitialized())
                {
                    launches.add((CCSLaunch) launch);
                }
            }
            // At least count is enough; callers then take their launch by its index in launch
            // order.
            return launches.size() >= count;
        });
        return launches;
    }

    private static CCSLaunchConfig config(ILaunch launch)
    {
        return new CCSLaunchConfig(launch.getLaunchConfiguration());
    }

    @Test
    void selectedProjectLaunchesItsConfigurationMadeOnce() throws Exception
    {
        // A selected CCS project launches with its active target configuration, Board.ccxml, and
        // its own project name.
        CCSLauncher.launch(new StructuredSelection(blinky));
        CCSLaunch launch = launches(1).get(0);
        assertFalse(launch.isTerminated());
        assertEquals(board.getLocation().toOSString(), launch.getTargetConfigFile());
        assertEquals("blinky", config(launch).getProjectName());

        CCSLauncher.launch(new StructuredSelection(blinky), ILaunchManager.DEBUG_MODE);
        // The second launch, in debug mode, uses the same configuration object that the first one
        // created rather than a new one.
        assertEquals(launch.getLaunchConfiguration(), launches(2).get(1).getLaunchConfiguration());
    }

    @Test
    void editorLaunchesItsProjectOrItsTargetConfiguration() throws Exception
    {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IEditorPart source = IDE.openEditor(page, blinky.getFile("main.c"), "org.eclipse.ui.DefaultTextEditor");
        // An editor on a plain source file of a CCS project launches that project's configuration.
        CCSLauncher.launch(source, ILaunchManager.DEBUG_MODE);
        assertEquals("blinky", config(launches(1).get(0)).getProjectName());

        IEditorPart ccxml = IDE.openEditor(page, board, "org.eclipse.ui.DefaultTextEditor");
        // An editor on the ccxml itself launches that file alone, so the configuration has no
        // project name.
        CCSLauncher.launch(ccxml, ILaunchManager.DEBUG_MODE);
        CCSLaunch launch = launches(2).get(1);
        assertNull(config(launch).getProjectName());
        assertEquals(board.getLocation().toOSString(), launch.getTargetConfigFile());
        // Closing without saving leaves later tests with no open editors.
        page.closeAllEditors(false);
    }

    @Test
    void targetConfigurationFileLaunchesItsConfiguration() throws Exception
    {
        CCSLauncher.launch(new StructuredSelection(board));
        // Selecting the file and passing its ITargetConfigurationFile lead to the same
        // configuration.
        CCSLauncher.launch(CCSLauncher.getTargetConfigurationFile(board));
        List<CCSLaunch> launches = launches(2);
        assertEquals(launches.get(0).getLaunchConfiguration(), launches.get(1).getLaunchConfiguration());
        assertNull(config(launches.get(0)).getProjectName());
        assertEquals(board.getLocation().toOSString(), launches.get(0).getTargetConfigFile());
    }

    @Test
    void scriptingWritesTheMatchedCPUsPropertiesThenLaunches() throws Exception
    {
        // The Boolean true is expected back as the string "true", alongside a value that is
        // already a string.
        Map<String, Object> m4 = new LinkedHashMap<String, Object>();
        m4.put("AutoRun", true);
        m4.put("Reset", "false");
        // CPUs are keyed by bare id; the NO_SUCH_CPU entry matches no CPU in the ccxml, yet the
        // launch still goes ahead.
        CCSLauncher.launch(board.getLocation().toOSString(),
                        Map.of("CORTEX_M4_0", m4, "NO_SUCH_CPU", Map.<String, Object> of("Halt", true)));

        CCSLaunchConfig config = config(launches(1).get(0));
        // The bare id CORTEX_M4_0 is matched to the full path XDS110/CORTEX_M4_0 and its
        // properties are stored there.
        assertEquals(Map.of("AutoRun", "true", "Reset", "false"), config.getDebuggerProperties("XDS110/CORTEX_M4_0"));
        assertEquals(Map.of("XDS110/CORTEX_M4_0", "CORTEX_M4", "XDS110/C28xx_CPU1", "TMS320C28XX"), config.getCPUs());
        // A CPU not named in the script map gets no debugger properties.
        assertTrue(config.getDebuggerProperties("XDS110/C28xx_CPU1").isEmpty());
    }

    @Test
    void scriptLaunchesAScriptBasedConfiguration() throws Exception
    {
        CCSLauncher.launchScript(new ScriptedLaunchInfo(board.getLocation().toOSString()));
        assertTrue(config(launches(1).get(0)).isScriptBased());
    }

    @Test
    void projectLaunchesWithItsOutputBinaryOnEachCPU() throws Exception
    {
        // Created only when absent, because file() fails on an existing file.
        IFile binary = blinky.getFile("Debug/blinky.out");
        if (!binary.exists())
        {
            file(blinky, "Debug/blinky.out", "ELF");
        }
        CCSLauncher.launch(blinky, binary, ILaunchManager.DEBUG_MODE);

        ILaunchConfiguration config = launches(1).get(0).getLaunchConfiguration();
        String program = binary.getLocation().toOSString();
        // Each CPU of the ccxml is given the binary's file-system location as its program.
        assertEquals(Map.of("XDS110/CORTEX_M4_0", program, "XDS110/C28xx_CPU1", program),
                        config.getAttribute(CCSLaunchConfig.ATTR_CPU_PROGRAMS, Map.<String, String> of()));
    }

    @Test
    void terminateEndsOnlyTheMatchingInitializedSessions() throws Exception
    {
        IFile other = blinky.getFile("targetConfigs/Other.ccxml");
        if (!other.exists())
        {
            // Other.ccxml has the same content as Board.ccxml, so terminating by board must tell
            // the launches apart by file, not by content.
            file(blinky, "targetConfigs/Other.ccxml", BOARD_CCXML);
        }
        CCSLauncher.launch(new StructuredSelection(blinky));
        launches(1);
        CCSLauncher.launchScript(new ScriptedLaunchInfo(board.getLocation().toOSString()));
        launches(2);
        CCSLauncher.launch(new StructuredSelection(other));
        List<CCSLaunch> launches = launches(3);

        // Only the script-based launch, index 1, ends.
        CCSLauncher.terminateScriptBased();
        assertEquals(List.of(false, true, false), terminated(launches));
        // Terminating by Board.ccxml also ends the project launch, index 0, which uses that file,
        // while the Other.ccxml launch survives.
        CCSLauncher.terminate(CCSLauncher.getTargetConfigurationFile(board));
        assertEquals(List.of(true, true, false), terminated(launches));
        CCSLauncher.terminateAll();
        assertEquals(List.of(true, true, true), terminated(launches));
    }

    private static List<Boolean> terminated(List<CCSLaunch> launches)
    {
        // Terminated flags listed in the same order as the given launches.
        return launches.stream().map(CCSLaunch::isTerminated).toList();
    }

    @Test
    void queriesPreferTheProjectAndTakeOnlyCcxmlNames() throws Exception
    {
        LaunchValidationException[] cause = new LaunchValidationException[1];
        ILaunchConfiguration[] configs = CCSLauncher.getLaunchConfiguationFromSelection(new StructuredSelection(blinky),
                        true, cause);
        assertEquals("blinky", new CCSLaunchConfig(configs[0]).getProjectName());
        // A project without the CCS nature yields no configuration and sets no cause, so it is not
        // treated as an error.
        assertEquals(0, CCSLauncher.getLaunchConfiguationFromSelection(new StructuredSelection(project("plain_launch",
                        null, null)), true, cause).length);
        assertNull(cause[0]);
        // A selected file that is not a ccxml gives no target configuration file.
        assertNull(CCSLauncher.getTargetConfigurationFile(new StructuredSelection(blinky.getFile("main.c"))));
        assertEquals(board.getLocation(),
                        CCSLauncher.getTargetConfigurationFile(new StructuredSelection(board)).getLocation());

        // A path lookup accepts the upper-case .CCXML extension on a path outside the workspace
        // and rejects .xml.
        assertEquals(new Path("/tmp/boards/B.CCXML"), CCSLauncher.getTargetConfigurationFile("/tmp/boards/B.CCXML")
                        .getLocation());
        assertNull(CCSLauncher.getTargetConfigurationFile("/tmp/boards/B.xml"));
        assertNull(CCSLauncher.getTargetConfigurationFile((IFile) null));
    }

    private static LaunchValidationException failure(IProject project)
    {
        // Asserts that nothing is offered for the project and returns the reported cause.
        LaunchValidationException[] cause = new LaunchValidationException[1];
        assertEquals(0, CCSLauncher.getLaunchConfiguationFromSelection(new StructuredSelection(project), true,
                        cause).length);
        return cause[0];
    }

    @Test
    void missingOrInvalidTargetConfigurationIsReportedAndNothingLaunches() throws Exception
    {
        // No active target configuration setting and an empty one both report
        // TARGET_CONFIG_FILE_NOT_ACCESSIBLE.
        IProject unset = project("unset", null, null, CCS_NATURE);
        assertEquals(AttributeError.TARGET_CONFIG_FILE_NOT_ACCESSIBLE, failure(unset).getError());
        assertEquals(AttributeError.TARGET_CONFIG_FILE_NOT_ACCESSIBLE,
                        failure(project("empty", "", null, CCS_NATURE)).getError());
        // Truncated XML is reported as TARGET_CONFIG_FILE_INVALID with details; well-formed XML
        // without CPUs gets the same error.
        LaunchValidationException invalid = failure(project("broken", "Board.ccxml", "<configurations><cpu",
                        CCS_NATURE));
        assertEquals(AttributeError.TARGET_CONFIG_FILE_INVALID, invalid.getError());
        assertNotNull(invalid.getDetails());
        assertEquals(AttributeError.TARGET_CONFIG_FILE_INVALID,
                        failure(project("nocpu", "Board.ccxml", "<configurations/>", CCS_NATURE)).getError());

        AtomicReference<String> prompt = new AtomicReference<String>();
        // The watcher is registered before launching so it is already polling when the failure
        // dialog opens.
        onShell(CCSDebugUIMessages.LaunchFailed_title, shell -> {
            prompt.set(texts(shell));
            shell.close();
        });
        CCSLauncher.launch(new StructuredSelection(unset));
        // Still null right after launch returns, so the dialog opens after the call rather than
        // from inside it.
        assertNull(prompt.get());
        waitUntil(() -> prompt.get() != null);
        // The message is bound with the failing project's name.
        assertTrue(prompt.get().contains(NLS.bind(CCSDebugUIMessages.LaunchValidation_TARGET_CONFIG_FILE_NOT_ACCESSIBLE,
                        "unset")));

        List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        // A launch path that is not a ccxml logs a status under this UI plugin's id and starts no
        // launch.
        CCSLauncher.launch(blinky.getFile("main.c").getLocation().toOSString(), Map.of());
        // The listener is removed right after the call so that later logging in other tests is not
        // collected.
        Platform.removeLogListener(listener);
        assertTrue(logged.stream().anyMatch(status -> CCSDebugUIPlugin.PLUGIN_ID.equals(status.getPlugin())));
        assertEquals(0, MANAGER.getLaunches().length);
    }
}
