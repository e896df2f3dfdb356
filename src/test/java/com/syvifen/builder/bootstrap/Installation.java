/*
 * Builds a real installation with install.sh, starts the launcher in it with chosen arguments and
 * environment, and inspects the result through its files, its output, its log and the X window
 * list. Tests create an Installation, optionally edit its files, call start, then wait for windows
 * or for the exit code. The update site server and the window manager are static, so they are
 * shared by every installation in the test JVM, and stopAll must run after each test to end the
 * server and any launcher left behind.
 */
package com.syvifen.builder.bootstrap;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;

import org.glavo.pack200.Pack200;

/**
 * An installation laid out by install.sh in a temporary directory and started as its users start
 * it: with stubs/launcher from the installation directory, on the tests' X display, where a window
 * manager lets the tests close windows and answer dialogs.
 */
class Installation {
    static final String BUILDER = "import.io - Builder";
    static final File PROJECT = new File("").getAbsoluteFile();
    /**
     * Started once by the first Installation and then reused, so later installations find the
     * window manager already running.
     */
    private static Process windowManager;
    /**
     * Set by serve and cleared by stopAll only through destroy, so one served site is expected per
     * test.
     */
    private static Process server;

    final File dir;
    final Map<String, String> env = new HashMap<String, String>();
    Process process;

    Installation() throws Exception {
        dir = Files.createTempDirectory("installation").toFile();
        // install.sh runs from the project directory and lays the installation out under dir.
        run(null, "bash", "install.sh", dir.getPath());
        if (windowManager == null) {
            windowManager = new ProcessBuilder("openbox").start();
        }
    }

    /**
     * Runs a command in the project directory with stdout and stderr merged into a temporary file
     * and returns that text once the process ends; the exit code is not checked, so callers judge
     * success from the output or from the files the command leaves.
     */
    static String run(Map<String, String> env, String... command) throws Exception {
        File out = File.createTempFile("command", ".txt");
        ProcessBuilder builder = new ProcessBuilder(command).directory(PROJECT).redirectErrorStream(true)
                .redirectOutput(out);
        if (env != null) {
            builder.environment().putAll(env);
        }
        builder.start().waitFor();
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** The stand-in update site made by stubs/update-site/make.sh, with its jre.version. */
    static File site(String jreVersion) throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        run(java.util.Collections.singletonMap("JRE_VERSION", jreVersion),
                "bash", "stubs/update-site/make.sh", site.getPath());
        return site;
    }

    static File siteConfig(File site) throws Exception {
        // uname -m gives the machine name, so the site's config.ini is looked up under the
        // matching architecture directory, e.g. linux/gtk/x86_64/configuration/config.ini.
        return new File(site, "linux/gtk/" + run(null, "uname", "-m").trim() + "/configuration/config.ini");
    }

    /** Serves the site on the port that config.ini names, until stopAll. */
    static void serve(File site) throws Exception {
        server = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "8765")
                .directory(site).redirectErrorStream(true).redirectOutput(new File(site, "requests.log")).start();
        // Polls the port up to 100 times with 100 ms pauses, about ten seconds, and returns as
        // soon as a connection succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("update site not served");
    }

    static void pack(File jar, File packGz) throws IOException {
        try (JarFile in = new JarFile(jar); GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(packGz))) {
            Pack200.newPacker().pack(in, out);
        }
    }

    static Properties properties(File file) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    File file(String path) {
        return new File(dir, path);
    }

    String read(String path) throws IOException {
        File file = file(path);
        // A missing file reads as the empty string, so log and output can be checked before the
        // run has written anything.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    void write(String path, String content) throws IOException {
        Files.write(file(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    void replace(String path, String text, String replacement) throws IOException {
        write(path, read(path).replace(text, replacement));
    }

    /** The launcher ini as the first start on Linux leaves it. */
    Installation iniFixed() throws IOException {
        // Inserts the GTK version argument right before the -vm line, which is where the first
        // start on Linux puts it; without the -vm line the ini is left unchanged.
        replace("import.io.ini", "-vm\n", "--launcher.GTK_version\n2\n-vm\n");
        return this;
    }

    String log() throws IOException {
        return read("syvifen-browser.log");
    }

    String output() throws IOException {
        return read("out.txt");
    }

    /**
     * The launcher comes from the project's stubs directory, runs in the installation directory,
     * and writes its merged output to out.txt there.
     */
    void start(String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(args));
        command.add(0, new File(PROJECT, "stubs/launcher").getPath());
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(file("out.txt"));
        for (Map.Entry<String, String> variable : env.entrySet()) {
            // A null value removes the variable from the inherited environment, e.g. DISPLAY set
            // to null makes the run headless.
            if (variable.getValue() == null) {
                builder.environment().remove(variable.getKey());
            } else {
                builder.environment().put(variable.getKey(), variable.getValue());
            }
        }
        process = builder.start();
    }

    int exitCode() throws Exception {
        // Waits at most 90 seconds and fails the test if the run is still going.
        assertTrue("the run did not end", process.waitFor(90, TimeUnit.SECONDS));
        return process.exitValue();
    }

    /**
     * wmctrl -l prints the window id, the desktop, the host and then the title, so the line is
     * split into at most four columns; a line with three columns is a window without a title and
     * is listed as "".
     */
    static List<String> windows() throws Exception {
        List<String> titles = new ArrayList<String>();
        for (String line : run(null, "wmctrl", "-l").split("\n")) {
            String[] columns = line.split("\\s+", 4);
            if (columns.length > 2) {
                titles.add(columns.length > 3 ? columns[3].trim() : "");
            }
        }
        return titles;
    }

    void waitForWindow(String title) throws Exception {
        // Checks up to 600 times with 100 ms pauses, about one minute, and fails early with the
        // run's output if the launcher has ended.
        for (int i = 0; i < 600 && !windows().contains(title); i++) {
            assertTrue("the run ended: " + output(), process.isAlive());
            Thread.sleep(100);
        }
        assertTrue("no window " + title, windows().contains(title));
    }

    /** Presses the keys, as often as needed, until the window is there. */
    void pressUntilWindow(String keys, String title) throws Exception {
        // Presses the keys at most 60 times, one second apart, then leaves the final wait and
        // assertion to waitForWindow.
        for (int i = 0; i < 60 && !windows().contains(title); i++) {
            run(null, "xdotool", "key", keys);
            Thread.sleep(1000);
        }
        waitForWindow(title);
    }

    /** Closes the builder's window, as often as needed, and returns the exit code of the run. */
    int closeBuilder() throws Exception {
        // Asks the builder's window to close at most 60 times, waiting one second after each
        // request for the run to end.
        for (int i = 0; i < 60; i++) {
            run(null, "wmctrl", "-c", BUILDER);
            if (process.waitFor(1, TimeUnit.SECONDS)) {
                return process.exitValue();
            }
        }
        fail("closing the builder's window did not end the run");
        return -1;
    }

    /** Ends the site and what a failed test left running. */
    static void stopAll() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        // Ends any launcher JVM still running, matched by the launcher jar on its command line.
        run(null, "pkill", "-f", "org.eclipse.equinox.launcher.jar");
    }
}
