/*
 * Builds a Swing window that copies every resource under the payload prefix, taken from its own
 * jar or from a payload folder in the working directory, into a per-OS install folder. It then
 * writes an uninstall script, creates a shortcut and can start the installed executable. The
 * install button runs doInstall on a new thread, and every GUI change from that thread goes
 * through say and progress, which post the work to the Swing event thread. installDir is shared
 * static state: doInstall sets it, and writeUninstaller, createShortcut and launch read it
 * afterwards.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class VelocityInstaller {

    static final String APP_NAME = "Velocity Client Launcher";
    static final String APP_VER  = "1.3.0";
    /**
     * Prefix of the resource names treated as payload. It ends in a slash so that
     * substring(PAYLOAD.length()) in doInstall yields a path relative to the install folder; for
     * example, "payload/lib/a.jar" becomes "lib/a.jar".
     */
    static final String PAYLOAD  = "payload/";

    static JFrame frame;
    static JProgressBar bar;
    static JTextArea log;
    static JButton installBtn, launchBtn;
    /**
     * Stays null until doInstall runs. launch depends on the launch button staying disabled until
     * installation has finished.
     */
    static Path installDir;
    static int installedCount = 0;

    public static void main(String[] args) {
        // If the system look and feel cannot be set, the default one is kept.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
        buildUi();
    }

    /** ===== path cross-platform ===== */
    static Path defaultInstallDir() {
        // The name is lowercased so the contains checks match names such as "Mac OS X". If the
        // property is absent, the empty default falls through to the Linux branch.
        String os = System.getProperty("os.name", "").toLowerCase();
        String home = System.getProperty("user.home", ".");
        if (os.contains("win")) {
            // When LOCALAPPDATA is unset or empty, the usual folder under the user's home is built
            // by hand.
            String local = System.getenv("LOCALAPPDATA");
            if (local == null || local.isEmpty()) local = home + "\\AppData\\Local";
            return Paths.get(local, "Programs", APP_NAME);
        } else if (os.contains("mac")) {
            return Paths.get(home, "Applications", APP_NAME);
        } else {
            // Linux: semplice, dentro $HOME/.velocityclient/launcher
            return Paths.get(home, ".velocityclient", "launcher");
        }
    }

    /** ===== UI ===== */
    static void buildUi() {
        frame = new JFrame(APP_NAME + " - Installer " + APP_VER);
        // Closing the window exits the JVM, even while an install thread is still running.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(560, 420);
        frame.setLocationRelativeTo(null);

        JPanel root = new JPanel(new BorderLayout(0, 10));
        root.setBackground(new Color(15, 17, 23));
        root.setBorder(new EmptyBorder(18, 18, 18, 18));

        JLabel title = new JLabel("VELOCITY CLIENT");
        title.setForeground(new Color(255, 198, 31));
        title.setFont(new Font("SansSerif", Font.BOLD, 26));
        JLabel sub = new JLabel("Installer v" + APP_VER + "  •  Windows / macOS / Linux  •  serve Java 8+");
        sub.setForeground(new Color(180, 180, 190));
        sub.setFont(new Font("SansSerif", Font.PLAIN, 12));
        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(title);
        top.add(Box.createVerticalStrut(4));
        top.add(sub);

        // The label calls defaultInstallDir itself, so it shows the same path that doInstall
        // computes later, as long as the environment does not change.
        JLabel pathLbl = new JLabel("Cartella di installazione: " + defaultInstallDir());
        pathLbl.setForeground(new Color(150, 150, 160));
        pathLbl.setFont(new Font("SansSerif", Font.PLAIN, 11));

        bar = new JProgressBar(0, 100);
        bar.setStringPainted(true);
        bar.setForeground(new Color(124, 92, 255));
        bar.setBackground(new Color(30, 34, 44));

        log = new JTextArea(8, 40);
        log.setEditable(false);
        log.setBackground(new Color(11, 13, 18));
        log.setForeground(new Color(150, 220, 160));
        log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane spLog = new JScrollPane(log);
        spLog.setBorder(BorderFactory.createLineBorder(new Color(42, 47, 58)));

        installBtn = new JButton("INSTALLA");
        installBtn.setFont(new Font("SansSerif", Font.BOLD, 14));
        installBtn.setBackground(new Color(124, 92, 255));
        installBtn.setForeground(Color.WHITE);
        installBtn.setFocusPainted(false);
        // Installation runs off the event thread so the window keeps repainting during extraction.
        installBtn.addActionListener(e -> new Thread(VelocityInstaller::doInstall).start());

        launchBtn = new JButton("AVVIA IL LAUNCHER");
        launchBtn.setFont(new Font("SansSerif", Font.BOLD, 13));
        // The button starts disabled and is enabled only at the end of a successful install,
        // because launch needs installDir.
        launchBtn.setEnabled(false);
        launchBtn.addActionListener(e -> launch());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(launchBtn);
        buttons.add(installBtn);

        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setOpaque(false);
        center.add(pathLbl, BorderLayout.NORTH);
        center.add(spLog,   BorderLayout.CENTER);
        center.add(bar,     BorderLayout.SOUTH);

        root.add(top,     BorderLayout.NORTH);
        root.add(center,  BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);

        frame.setContentPane(root);
        frame.setVisible(true);

        say("Benvenuto! Premi INSTALLA per installare " + APP_NAME + " " + APP_VER + ".");
    }

    static void say(String s) {
        // say may be called from any thread. The append and the caret move run on the event
        // thread, and moving the caret to the end keeps the newest line in view.
        SwingUtilities.invokeLater(() -> {
            log.append(s + "\n");
            log.setCaretPosition(log.getDocument().getLength());
        });
    }

    /**
     * v is a percentage within the bar's 0 to 100 range. label replaces the painted percent text.
     */
    static void progress(int v, String label) {
        SwingUtilities.invokeLater(() -> { bar.setValue(v); bar.setString(label); });
    }

    /** ===== estrazione ===== */
    static void doInstall() {
        try {
            SwingUtilities.invokeLater(() -> installBtn.setEnabled(false));
            installDir = defaultInstallDir();
            Files.createDirectories(installDir);
            say("Installo in: " + installDir);

            List<String> entries = payloadEntries();
            if (entries.isEmpty()) {
                say("ERRORE: pacchetto vuoto.");
                return;
            }

            // n counts only files actually written, and extraction fills 0 to 85 percent of the
            // bar. For example, the 3rd of 4 entries gives (int)(3*85.0/4) = 63.
            int n = 0;
            for (String entry : entries) {
                String rel = entry.substring(PAYLOAD.length());
                // Skips a bare prefix or a folder name. Only files are copied, and their parent
                // folders are created on the way.
                if (rel.isEmpty() || rel.endsWith("/")) continue;
                // Converts the slash-separated resource name to the platform separator before
                // resolving it.
                Path dest = installDir.resolve(rel.replace("/", java.io.File.separator));
                Files.createDirectories(dest.getParent());
                // The resource is read through the class loader by its full name. If it is
                // missing, in is null and the entry is skipped without being counted, but dest has
                // already been created and truncated.
                try (InputStream in = VelocityInstaller.class.getClassLoader().getResourceAsStream(entry);
                     OutputStream out = Files.newOutputStream(dest, StandardOpenOption.CREATE,
                                                              StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                    if (in == null) continue;
                    // Copies in 64 KiB chunks until read returns -1 at the end of the stream.
                    byte[] buf = new byte[65536]; int r;
                    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                }
                n++;
                progress((int) (n * 85.0 / entries.size()), "Estrazione " + rel);
            }
            say("File estratti: " + n);

            // Runs after extraction. A failure here jumps to the catch block, while createShortcut
            // catches its own errors, so the install still completes if only the shortcut fails.
            writeUninstaller();
            progress(90, "Scorciatoia...");
            createShortcut();
            progress(100, "Completato");
            say("Installazione completata!");
            say("Trovi la scorciatoia sul Desktop (e nel menu Start dove supportato).");
            SwingUtilities.invokeLater(() -> launchBtn.setEnabled(true));
        } catch (Throwable t) {
            // Any failure re-enables the install button so the user can retry. Files already
            // extracted stay in place.
            say("ERRORE: " + t);
            progress(0, "Errore");
            SwingUtilities.invokeLater(() -> installBtn.setEnabled(true));
        }
    }

    static List<String> payloadEntries() throws Exception {
        List<String> out = new ArrayList<>();
        // This is the location of the code that loaded this class: the jar file when packaged, or
        // a classes folder otherwise.
        URL src = VelocityInstaller.class.getProtectionDomain().getCodeSource().getLocation();
        if (src == null) return out;
        File jarOrDir = new File(src.toURI());
        // When packaged, the jar's entries are scanned. When unpacked, a payload folder is walked,
        // resolved against the current working directory rather than the code location.
        if (jarOrDir.isFile()) {
            try (ZipFile zf = new ZipFile(jarOrDir)) {
                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    if (!e.isDirectory() && e.getName().startsWith(PAYLOAD)) out.add(e.getName());
                }
            }
        } else {
            Path root = Paths.get("payload");
            if (Files.isDirectory(root)) {
                Files.walk(root).filter(Files::isRegularFile).forEach(p ->
                    out.add(PAYLOAD + root.relativize(p).toString().replace(java.io.File.separatorChar, '/')));
            }
        }
        return out;
    }

    /** ===== uninstaller ===== */
    static void writeUninstaller() throws IOException {
        // On Windows, a batch file deletes the desktop .lnk made by createShortcut and then the
        // whole install folder. Other systems get a shell script that removes the folder.
        // installDir is embedded as a literal path at install time.
        boolean win = System.getProperty("os.name", "").toLowerCase().contains("win");
        Path sh = installDir.resolve(win ? "Disinstalla.bat" : "disinstalla.sh");
        String body = win
            ? "@echo off\r\necho Disinstallo " + APP_NAME + "...\r\ndel \"%USERPROFILE%\\Desktop\\" + APP_NAME + ".lnk\"\r\nrmdir /s /q \"" + installDir + "\" & echo Fatto. & pause\r\n"
            : "#!/bin/sh\nrm -rf \"" + installDir + "\"\necho Fatto.\n";
        // Overwrites any earlier script. The result of setExecutable below is ignored.
        Files.write(sh, body.getBytes("UTF-8"));
        if (!win) sh.toFile().setExecutable(true);
    }

    /** ===== scorciatoia Desktop cross-platform ===== */
    static void createShortcut() {
        String os = System.getProperty("os.name", "").toLowerCase();
        try {
            if (os.contains("win")) {
                // crea un .lnk via WScript, lanciato da un batch temporaneo
                Path cmd = installDir.resolve("_mk_shortcut.bat");
                String script =
                    "Set oWS = WScript.CreateObject(\"WScript.Shell\")\n" +
                    "sD = oWS.SpecialFolders(\"Desktop\") & \"\\" + APP_NAME + ".lnk\"\n" +
                    "Set oL = oWS.CreateShortcut(sD)\n" +
                    "oL.TargetPath = \"" + installDir.resolve("VelocityClientLauncher.exe") + "\"\n" +
                    "oL.WorkingDirectory = \"" + installDir + "\"\n" +
                    "oL.IconLocation = \"" + installDir.resolve("VelocityClientLauncher.exe") + "\"\n" +
                    "oL.Save\n";
                Path vbs = installDir.resolve("_mk_shortcut.vbs");
                Files.write(vbs, script.getBytes("UTF-8"));
                String batch = "@echo off\r\ncscript //nologo \"" + vbs + "\"\r\ndel \"" + vbs + "\"\r\n";
                Files.write(cmd, batch.getBytes("UTF-8"));
                // waitFor blocks only the install thread, not the GUI. The script's output goes to
                // the installer's own console through inheritIO.
                new ProcessBuilder("cmd", "/c", cmd.toString()).inheritIO().start().waitFor();
                Files.deleteIfExists(cmd);
                say("Scorciatoia Desktop creata.");
            } else if (os.contains("mac")) {
                // su mac: indica all'utente il percorso dell'eseguibile
                say("Su macOS avvia con: " + installDir.resolve("VelocityClientLauncher.exe"));
            } else {
                // linux: crea un .desktop nel menu
                Path desktop = Paths.get(System.getProperty("user.home"), ".local/share/applications/velocityclient.desktop");
                Files.createDirectories(desktop.getParent());
                Files.write(desktop, ("[Desktop Entry]\nType=Application\nName=" + APP_NAME +
                                "\nExec=" + installDir.resolve("VelocityClientLauncher.exe") + "\n").getBytes("UTF-8"));
                say("Scorciatoia .desktop creata.");
            }
        } catch (Throwable t) {
            say("Scorciatoia non creata: " + t);
        }
    }

    /** ===== launch cross-platform ===== */
    static void launch() {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            // The same executable name is used on every platform.
            File exe = installDir.resolve("VelocityClientLauncher.exe").toFile();

            if (os.contains("win")) {
                // start takes its first quoted argument as a window title, so the empty string
                // keeps an executable path containing spaces from being taken as the title.
                new ProcessBuilder("cmd", "/c", "start", "", exe.getAbsolutePath()).start();
            } else if (!exe.canExecute() && !exe.setExecutable(true)) {
                // file non eseguibile: apre la cartella di installazione
                Desktop.getDesktop().open(installDir.toFile());
            } else {
                // Started without waiting. A failure to start is caught and logged below.
                new ProcessBuilder(exe.getAbsolutePath()).start();
            }
            say("Launcher avviato!");
        } catch (Throwable t) {
            say("Impossibile avviare: " + t);
        }
    }
}
