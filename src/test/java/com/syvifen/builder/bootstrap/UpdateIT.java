/*
 * Serves an update site locally and runs real installations against it, checking what the update
 * leaves behind. The tests cover a missing plugin downloaded, an old plugin uninstalled and
 * unlisted jars removed, a new JRE unpacked and relaunched, a new bootstrap restarting the run, an
 * unreachable site, and the last-resort offer of a new installer, both declined and accepted.
 * Installations are created with the GTK argument already in the ini so the first-start restart
 * does not happen, and stopAll after each test ends the server and any launcher left.
 */
package com.syvifen.builder.bootstrap;

import static com.syvifen.builder.bootstrap.Installation.BUILDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Test;

public class UpdateIT {
    @After
    public void stop() throws Exception {
        Installation.stopAll();
    }

    /** Copies a bundle with another Bundle-SymbolicName and Bundle-Version. */
    private static void bundle(File from, File to, String name, String version) throws Exception {
        try (JarInputStream in = new JarInputStream(new FileInputStream(from))) {
            Manifest manifest = in.getManifest();
            // Both attributes are overwritten in the main section, so the copy keeps every other
            // header of the original manifest.
            manifest.getMainAttributes().put(new Attributes.Name("Bundle-SymbolicName"), name);
            manifest.getMainAttributes().put(new Attributes.Name("Bundle-Version"), version);
            // The changed manifest is written by the JarOutputStream constructor; JarInputStream
            // does not return the original manifest as an entry, so it is not written twice.
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(to), manifest)) {
                for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
                    out.putNextEntry(new JarEntry(entry.getName()));
                    com.syvifen.builder.bootstrap.utils.FileUtils.copy(in, out);
                }
            }
        }
    }

    @Test
    public void missingPluginIsDownloadedInstalledAndStarted() throws Exception {
        File site = Installation.site("17");
        Installation.serve(site);
        Installation app = new Installation().iniFixed();
        // The builder jar is deleted after being copied as old.plugin, so the update has to
        // download the builder again.
        File builder = app.file("plugins/com.syvifen.builder_1.0.0.jar");
        File oldPlugin = app.file("plugins/old.plugin.jar");
        bundle(builder, oldPlugin, "old.plugin", "1.0.0");
        assertTrue(builder.delete());
        // old.plugin.jar is added to the bundle list in config.ini, so it counts as installed and
        // is expected to be uninstalled because the site does not list it.
        app.replace("configuration/config.ini", "com.syvifen.builder_1.0.0.jar", "com.syvifen.builder_1.0.0.jar,old.plugin.jar");
        // A jar that config.ini does not list is expected to be deleted by the update.
        app.write("plugins/unlisted.jar", "");
        // An older copy of the running bootstrap is expected to survive the update.
        File oldBootstrap = app.file("plugins/com.syvifen.builder.bootstrap_0.9.0.jar");
        Files.copy(app.file("plugins/com.syvifen.builder.bootstrap_1.0.0.jar").toPath(), oldBootstrap.toPath());
        app.start();

        app.waitForWindow(BUILDER);
        // Reads the system properties of the running launcher JVM. The bracket in ja[r] keeps
        // pgrep from matching this bash command line, whose text contains "ja[r]" rather than
        // "jar".
        String properties = Installation.run(null, "bash", "-c",
                "jcmd $(pgrep -f org.eclipse.equinox.launcher.ja[r]) VM.system_properties");
        assertEquals(0, app.closeBuilder());

        assertTrue(builder.exists());
        assertEquals(1, app.log().split("will attempt to download").length - 1);
        assertTrue(app.log().contains("Uninstalling: old.plugin.jar\n"));
        assertFalse(app.log().contains("Bundle not found to uninstall: old.plugin.jar"));
        assertFalse(oldPlugin.exists());
        assertFalse(app.file("plugins/unlisted.jar").exists());
        assertTrue(oldBootstrap.exists());
        // Compared as Properties, so the installation's config.ini must hold the same keys and
        // values as the site's, whatever their order or formatting.
        assertEquals(Installation.properties(Installation.siteConfig(site)),
                Installation.properties(app.file("configuration/config.ini")));
        assertTrue(properties.contains("xul.version=24.0"));
        assertTrue(app.file("xulrunner-versions/24.0/xulrunner/README").exists());
        assertTrue(app.log().contains("Downloading http://127.0.0.1:8765/upgrade.png"));
        assertFalse(app.log().contains("Cannot update image"));
        assertTrue(app.log().contains("proxy type : DIRECT"));
    }

    @Test
    public void newJreIsUnpackedAndTheRunRelaunchedOnIt() throws Exception {
        // A site offering JRE 18 differs from the installed 17, so the run must unpack the new JRE
        // and relaunch on it.
        Installation.serve(Installation.site("18"));
        Installation app = new Installation().iniFixed();
        app.start();

        app.waitForWindow(BUILDER);
        assertEquals(0, app.closeBuilder());

        String java = new File(app.dir, "jre-versions/jre18/bin/java").getPath();
        assertTrue(new File(java).canExecute());
        assertTrue(app.file("jre-versions/jre18/lib/rt.jar").exists());
        assertFalse(app.file("jre-versions/jre18/lib/rt.jar.pack.gz").exists());
        // The ini's last line now names the new JVM, as a path relative to the installation.
        assertTrue(app.read("import.io.ini").endsWith("-vm\njre-versions/jre18/bin/java\n"));
        assertTrue(app.output().contains("New JRE, relaunching..."));
        // The log shows the absolute path of the new java, both on the relaunch command line and
        // as the current JVM.
        assertTrue(app.log().contains("Command line (after): " + java + "\n"));
        assertTrue(app.log().contains("current jvm is:- " + java + "\n"));
        assertEquals(1, app.log().split("Updating JRE to version").length - 1);
    }

    @Test
    public void newBootstrapRestartsTheRun() throws Exception {
        File site = Installation.site("17");
        File siteConfig = Installation.siteConfig(site);
        // The site's plugins directory sits beside its configuration directory, two levels above
        // config.ini.
        File packed = new File(siteConfig.getParentFile().getParentFile(),
                "plugins/com.syvifen.builder.bootstrap_1.0.1.jar.pack.gz");
        File newBootstrap = File.createTempFile("bootstrap", ".jar");
        // Builds bootstrap 1.0.1 by copying the built 1.0.0 jar with only its version changed,
        // keeping the singleton directive in the symbolic name.
        bundle(new File("target/com.syvifen.builder.bootstrap_1.0.0.jar"), newBootstrap,
                "com.syvifen.builder.bootstrap;singleton:=true", "1.0.1");
        Installation.pack(newBootstrap, packed);
        // The site's config.ini now lists bootstrap 1.0.1, so the installation sees a newer
        // bootstrap to download.
        Files.write(siteConfig.toPath(), new String(Files.readAllBytes(siteConfig.toPath()), "UTF-8")
                .replace("bootstrap_1.0.0", "bootstrap_1.0.1").getBytes("UTF-8"));
        Installation.serve(site);
        Installation app = new Installation().iniFixed();
        app.start();

        app.waitForWindow(BUILDER);
        assertEquals(0, app.closeBuilder());

        assertTrue(app.output().contains("Restarting..."));
        assertTrue(app.log().contains("starting bootstrap, version:- 1.0.1"));
        // The 1.0.0 bootstrap jar stays in plugins after the restart onto 1.0.1.
        assertTrue(app.file("plugins/com.syvifen.builder.bootstrap_1.0.0.jar").exists());
    }

    @Test
    public void failedUpdateIsReportedAndTheBuilderStarted() throws Exception {
        Installation app = new Installation().iniFixed();
        // Port 9 replaces the served port, so with no server started the update check cannot
        // connect.
        app.replace("configuration/config.ini", "127.0.0.1\\:8765", "127.0.0.1\\:9");
        app.start();

        // The error dialog has no title, so the test waits for an untitled window and then presses
        // Return until the builder's window appears.
        app.waitForWindow("");
        app.pressUntilWindow("Return", BUILDER);
        assertEquals(0, app.closeBuilder());
        assertTrue(app.log().contains("Could not check for updates."));
    }

    private Installation lastResort() throws Exception {
        Installation app = new Installation().iniFixed();
        // Adds a download page and the last-resort check as two new lines just before the
        // update-url line in config.ini.
        app.replace("configuration/config.ini", "update-url", "linux-download-page=http\\://127.0.0.1\\:8765/new.html\n"
                + "linux-last-resort-check=true\nupdate-url");
        return app;
    }

    @Test
    public void newInstallerDeclinedStartsTheBuilder() throws Exception {
        Installation app = lastResort();
        app.start();

        app.waitForWindow("");
        // Return alone answers the installer dialog with its default choice, and the log then
        // shows the builder starting as usual.
        app.pressUntilWindow("Return", BUILDER);
        assertEquals(0, app.closeBuilder());
        assertTrue(app.log().contains("starting the browser, as normal"));
        assertFalse(app.log().contains("NullPointerException"));
    }

    @Test
    public void newInstallerAcceptedOpensThePageAndEnds() throws Exception {
        Installation app = lastResort();
        File opened = app.file("opened.txt");
        assertTrue(app.file("applications").mkdir());
        // An application whose only action is to write the URL it is given into opened.txt,
        // registered as the handler for http.
        app.write("applications/page.desktop", "[Desktop Entry]\nType=Application\nName=Page\n"
                + "MimeType=x-scheme-handler/http;\nExec=sh -c 'echo \"$1\" > " + opened + "' sh %u\n");
        app.write("mimeapps.list", "[Default Applications]\nx-scheme-handler/http=page.desktop\n");
        // Both XDG variables point at the installation, so the applications directory and
        // mimeapps.list written above are the ones used to pick the http handler.
        app.env.put("XDG_DATA_HOME", app.dir.getPath());
        app.env.put("XDG_CONFIG_HOME", app.dir.getPath());
        app.start();

        app.waitForWindow("");
        Thread.sleep(1000);
        // Tab moves to the other button before Return, the opposite of the declining test, so the
        // offer is accepted and the run is expected to end with 0.
        Installation.run(null, "xdotool", "key", "Tab", "Return");
        assertEquals(0, app.exitCode());
        // The handler runs in its own process, so the test waits up to five seconds for opened.txt
        // to appear.
        for (int i = 0; i < 50 && !opened.exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals("http://127.0.0.1:8765/new.html\n", app.read("opened.txt"));
    }
}
