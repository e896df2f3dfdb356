/*
 * Runs LaunchConfigurer on launcher ini files written into a temporary application directory.
 * app-dir and os.name are set before each test to choose the directory and the platform. The tests
 * cover the GTK argument added once on Linux, a new JVM path written to the ini, the JVM version
 * check, and the Mac layout, where the ini sits in Contents/MacOS and Info.plist is rewritten too.
 */
package com.syvifen.builder.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LaunchConfigurerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Properties systemProperties = (Properties) System.getProperties().clone();
    private File root;

    @Before
    public void installation() throws IOException {
        root = tmp.newFolder("app");
        System.setProperty("app-dir", root.getPath());
        System.setProperty("os.name", "Linux");
    }

    @After
    public void restoreSystemProperties() {
        System.setProperties(systemProperties);
    }

    /**
     * Writes the ini with one argument per line, the same format EclipseLauncherParser reads back.
     */
    private File ini(File dir, String... lines) throws IOException {
        File ini = new File(dir, "import.io.ini");
        Files.write(ini.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return ini;
    }

    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    private static Properties jreVersion(String version) {
        Properties config = new Properties();
        config.setProperty("jre.version", version);
        return config;
    }

    @Test
    public void configureAddsTheGtkVersionOnce() throws Exception {
        // The ini has JVM arguments, so the GTK pair is expected between the program arguments and
        // -vmargs.
        File ini = ini(root, "-startup", "plugins/launcher.jar", "-vmargs", "-Xmx512m");

        assertTrue(LaunchConfigurer.configure());
        assertEquals(Arrays.asList("-startup", "plugins/launcher.jar", "--launcher.GTK_version", "2",
                "-vmargs", "-Xmx512m"), lines(ini));

        // A second configure finds the GTK argument already there, reports no change and leaves
        // six lines, not eight.
        assertFalse(LaunchConfigurer.configure());
        assertEquals(6, lines(ini).size());
    }

    @Test
    public void configureChecksNothingWhenUpdatesAreSkipped() throws Exception {
        File ini = ini(root, "-startup", "plugins/launcher.jar");
        // With skip.update set, configure is expected to report no change and leave the ini as
        // written.
        System.setProperty("skip.update", "true");

        assertFalse(LaunchConfigurer.configure());
        assertEquals(Arrays.asList("-startup", "plugins/launcher.jar"), lines(ini));
    }

    @Test
    public void updatedJvmIsTakenAsCurrent() throws Exception {
        File ini = ini(root, "-startup", "plugins/launcher.jar", "-vm", "jre-versions/jre1.7/bin/java");
        // The ini names the 1.7 JVM, so the check against 1.8 fails before the update.
        assertFalse(LaunchConfigurer.currentJvmIsCorrectVersion(jreVersion("1.8")));

        // Passing true for the second argument asks for the previous ini to be kept, as save does
        // with its backup flag.
        File jvm = LaunchConfigurer.updateLaunchConfig(jreVersion("1.8"), true);

        // The returned JVM is the relative path built from the version,
        // jre-versions/jre1.8/bin/java, the same text written after -vm.
        assertEquals(new File("jre-versions/jre1.8/bin/java"), jvm);
        assertEquals(Arrays.asList("-startup", "plugins/launcher.jar", "-vm", "jre-versions/jre1.8/bin/java"),
                lines(ini));
        assertTrue(LaunchConfigurer.currentJvmIsCorrectVersion(jreVersion("1.8")));
    }

    @Test
    public void jvmCheckWithoutVersionOrJvm() throws Exception {
        ini(root, "-startup", "plugins/launcher.jar");

        // Properties without jre.version count as correct even though the ini has no -vm line,
        // while asking for 1.8 with no JVM named fails.
        assertTrue(LaunchConfigurer.currentJvmIsCorrectVersion(new Properties()));
        assertFalse(LaunchConfigurer.currentJvmIsCorrectVersion(jreVersion("1.8")));
    }

    /**
     * The ini is read from user.dir (Contents/MacOS), while app-dir is Contents/Resources/Java, so
     * paths written to the ini carry the ../Resources/Java/ prefix.
     */
    @Test
    public void macUsesTheResourcesFormsAndRewritesInfoPlist() throws Exception {
        System.setProperty("os.name", "Mac OS X");
        File contents = tmp.newFolder("Contents");
        File macOs = tmp.newFolder("Contents", "MacOS");
        root = tmp.newFolder("Contents", "Resources", "Java");
        System.setProperty("app-dir", root.getPath());
        System.setProperty("user.dir", macOs.getPath());
        String oldLibrary = "plugins/org.eclipse.equinox.launcher.cocoa.macosx_1.1/eclipse_1.so";
        File ini = ini(macOs, "-startup", "../Resources/Java/plugins/org.eclipse.equinox.launcher_1.3.jar",
                "--launcher.library", "../Resources/Java/" + oldLibrary);
        File plist = new File(contents, "Info.plist");
        Files.write(plist.toPath(), ("<string>$APP/Contents/Resources/Java/jre/lib/jli/libjli.dylib</string>"
                + "<string>plugins/org.eclipse.equinox.launcher_1.3.jar</string><string>" + oldLibrary
                + "</string>").getBytes(StandardCharsets.UTF_8));
        Properties config = jreVersion("1.8");
        // These keys give the new launcher jar and library; in the ini they are expected with the
        // same ../Resources/Java/ prefix, and in Info.plist without it.
        config.setProperty(LaunchConfigurer.IO_ECLIPSE_LAUNCHER_PATH, "plugins/org.eclipse.equinox.launcher_1.4.jar");
        config.setProperty(LaunchConfigurer.IO_ECLIPSE_LIBRARY_PATH, "plugins/cocoa_1.2/eclipse_2.so");

        // Passing false for the second argument means no .bak copy is expected.
        File jvm = LaunchConfigurer.updateLaunchConfig(config, false);

        // On the Mac the JVM path points at libjli.dylib inside the versioned JRE rather than
        // bin/java.
        assertEquals(new File("../Resources/Java/jre-versions/jre1.8/lib/jli/libjli.dylib"), jvm);
        assertEquals(Arrays.asList("-startup", "../Resources/Java/plugins/org.eclipse.equinox.launcher_1.4.jar",
                "--launcher.library", "../Resources/Java/plugins/cocoa_1.2/eclipse_2.so",
                "-vm", "../Resources/Java/jre-versions/jre1.8/lib/jli/libjli.dylib"), lines(ini));
        // The bundled jre path, the old launcher jar and the old library in Info.plist are all
        // swapped for the new ones, keeping the $APP prefix around them.
        assertEquals("<string>$APP/Contents/Resources/Java/jre-versions/jre1.8/lib/jli/libjli.dylib</string>"
                + "<string>plugins/org.eclipse.equinox.launcher_1.4.jar</string>"
                + "<string>plugins/cocoa_1.2/eclipse_2.so</string>",
                new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8));
        assertTrue(LaunchConfigurer.currentJvmIsCorrectVersion(config));
    }
}
