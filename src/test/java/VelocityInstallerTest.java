/*
 * Tests drive the VelocityInstaller window end to end. Before each test, user.home points at a
 * fresh temporary folder and the installer is started. Buttons are then clicked on the Swing event
 * thread, and the test polls for the results. The checks cover the window title and welcome line,
 * the files an install writes, the empty-package error, launching, and the uninstall script. The
 * tests share VelocityInstaller's static fields and read them only through onEdt.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under a display (Xvfb), with target/classes as working directory, as the README's command does. */
class VelocityInstallerTest {

    @TempDir Path home;
    Path launcherDir;

    @BeforeEach
    void start() throws Exception {
        // This must come before main so every install path resolves inside the temporary folder.
        System.setProperty("user.home", home.toString());
        launcherDir = home.resolve(".velocityclient/launcher");
        VelocityInstaller.main(new String[0]);
        // This empty task waits until the events queued by main have run, so the frame and its
        // fields exist before any assertion.
        onEdt(() -> null);
    }

    /**
     * The FutureTask carries the result or exception back from the event thread, and get rethrows
     * a failure wrapped in an ExecutionException.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // This polls at most 200 times at 50 ms, about 10 seconds, then re-checks once so a
        // timeout fails with a message.
        for (int i = 0; i < 200 && !done.call(); i++) Thread.sleep(50);
        assertTrue(done.call(), "timed out");
    }

    static String log() throws Exception {
        return onEdt(() -> VelocityInstaller.log.getText());
    }

    void install() throws Exception {
        onEdt(() -> { VelocityInstaller.installBtn.doClick(); return null; });
        // The launch button becoming enabled is taken as the sign that the install finished.
        waitFor(() -> onEdt(() -> VelocityInstaller.launchBtn.isEnabled()));
    }

    @Test
    void startOpensTheWindowWithTheWelcomeLine() throws Exception {
        assertTrue(VelocityInstaller.frame.isVisible());
        assertEquals("Velocity Client Launcher - Installer 1.3.0", VelocityInstaller.frame.getTitle());
        assertTrue(log().startsWith("Benvenuto! Premi INSTALLA per installare Velocity Client Launcher 1.3.0."));
    }

    @Test
    void installExtractsThePayloadWritesTheUninstallerAndTheShortcut() throws Exception {
        install();
        Path exe = launcherDir.resolve("VelocityClientLauncher.exe");
        assertTrue(Files.isRegularFile(exe));
        assertTrue(Files.isExecutable(launcherDir.resolve("disinstalla.sh")));
        String desktop = new String(Files.readAllBytes(home.resolve(".local/share/applications/velocityclient.desktop")), "UTF-8");
        // The Exec line must hold the absolute path of the extracted executable.
        assertTrue(desktop.contains("\nExec=" + exe + "\n"), desktop);
        assertEquals(100, (int) onEdt(() -> VelocityInstaller.bar.getValue()));
        assertTrue(log().contains("File estratti: 1\n"));
    }

    @Test
    void installWithNoPayloadEndsInEmptyPackage() throws Exception {
        // These relative paths resolve against the working directory, and the finally block puts
        // the payload back even if doInstall throws.
        Path payload = Paths.get("payload"), aside = Paths.get("payload.aside");
        Files.move(payload, aside);
        try {
            VelocityInstaller.doInstall();
        } finally {
            Files.move(aside, payload);
        }
        // This flushes log updates still queued on the event thread before the log is read.
        onEdt(() -> null);
        assertTrue(log().endsWith("ERRORE: pacchetto vuoto.\n"));
        assertFalse(onEdt(() -> VelocityInstaller.launchBtn.isEnabled()));
    }

    @Test
    void launchRunsTheInstalledLauncher() throws Exception {
        install();
        onEdt(() -> { VelocityInstaller.launchBtn.doClick(); return null; });
        waitFor(() -> Files.exists(launcherDir.resolve("launcher.log")));
        assertTrue(log().contains("Launcher avviato!\n"));
    }

    @Test
    void writtenUninstallerRemovesTheInstallFolder() throws Exception {
        install();
        // The script is run through sh, and exit code 0 means it succeeded.
        Process p = new ProcessBuilder("sh", launcherDir.resolve("disinstalla.sh").toString()).start();
        assertEquals(0, p.waitFor());
        assertFalse(Files.exists(launcherDir));
    }
}
