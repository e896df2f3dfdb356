/*
 * Starts a real installation through the launcher and follows it through the X display, the
 * launcher ini, out.txt and the log. The tests cover a start with updates skipped, a first start
 * that edits the ini and restarts, an ini that cannot be saved, and a headless crawl. Each test
 * ends with stopAll so the site server and any launcher left behind are stopped.
 */
package com.syvifen.builder.bootstrap;

import static com.syvifen.builder.bootstrap.Installation.BUILDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartIT {
    /**
     * The launcher ini expected after the first start against a site offering JRE 17: the GTK pair
     * added before -vm and the JVM set to jre17.
     */
    private static final String FIXED_INI = "-startup\nplugins/org.eclipse.equinox.launcher.jar\n"
            + "--launcher.GTK_version\n2\n-vm\njre-versions/jre17/bin/java\n";

    @After
    public void stop() throws Exception {
        Installation.stopAll();
    }

    /**
     * Counts occurrences of part. The limit -1 keeps trailing empty pieces, so "x--x" split on "x"
     * gives three pieces, which means two occurrences.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void uiStartWithoutUpdate() throws Exception {
        Installation app = new Installation();
        String ini = app.read("import.io.ini");
        // Arguments after -vmargs go to the JVM, so this sets the skip.update system property for
        // the run.
        app.start("-vmargs", "-Dskip.update=true");

        app.waitForWindow("import.io");
        app.waitForWindow(BUILDER);
        // Waits up to ten seconds for the window titled "import.io" to go, so that only the
        // builder's window is left.
        for (int i = 0; i < 100 && Installation.windows().contains("import.io"); i++) {
            Thread.sleep(100);
        }
        assertEquals(java.util.Collections.singletonList(BUILDER), Installation.windows());
        assertTrue(app.log().contains("not performing update because skip.update is set to true"));
        assertFalse(app.log().contains("Cannot show splash image"));

        assertEquals(0, app.closeBuilder());
        assertTrue(app.log().contains("Stopping the event loop"));
        // With updates skipped, the launcher ini is expected to stay exactly as install.sh wrote
        // it.
        assertEquals(ini, app.read("import.io.ini"));
    }

    @Test
    public void firstStartFixesTheLauncherIniAndRestarts() throws Exception {
        Installation.serve(Installation.site("17"));
        Installation app = new Installation();
        app.start();

        app.waitForWindow(BUILDER);
        assertEquals(0, app.closeBuilder());

        assertEquals(FIXED_INI, app.read("import.io.ini"));
        assertEquals(1, count(app.output(), "Missing GTK version, adding"));
        // Two bootstrap starts in one log show the run restarted after the ini changed, while the
        // GTK message appears only once, from the first run.
        assertEquals(2, count(app.log(), "starting bootstrap, version:- 1.0.0"));
    }

    @Test
    public void launcherIniThatCannotBeSavedEndsTheRunWithAnError() throws Exception {
        Installation app = new Installation();
        // A non-empty directory at the backup path makes the copy of the previous ini fail, since
        // a copy with REPLACE_EXISTING cannot replace a non-empty directory, so saving the
        // launcher config fails.
        assertTrue(app.file("import.io.ini.bak/previous").mkdirs());
        app.start();

        assertEquals(1, app.exitCode());
        assertTrue(app.log().contains("unable to update launcher config. Exiting"));
        assertFalse(app.log().contains("running updater"));
    }

    @Test
    public void crawlRunsHeadless() throws Exception {
        Installation app = new Installation();
        // Removing DISPLAY leaves the run no X display, so the crawl must start headless.
        app.env.put("DISPLAY", null);
        app.start("-crawl");

        assertEquals(0, app.exitCode());
        assertTrue(app.output().contains("builder started headless"));
        assertFalse(app.output().contains("INFO"));
        // A headless crawl is expected to write no INFO lines to its output and to create no log
        // file.
        assertFalse(app.file("syvifen-browser.log").exists());
    }
}
