/*
 * Checks ReplaceVersions.replace on text holding a bundled JRE path, a versioned JRE path, a
 * launcher jar and a launcher library.
 */
package com.syvifen.builder.bootstrap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReplaceVersionsTest {
    /**
     * Both the unversioned Java/jre path and the versioned jre1.7.0_45 path are included, so the
     * test shows that both forms become the new JRE.
     */
    private static final String PLIST = "Java/jre/bin\nJava/jre-versions/jre1.7.0_45/bin\n"
            + "plugins/org.eclipse.equinox.launcher_1.3.0.v2014.jar\n"
            + "plugins/org.eclipse.equinox.launcher.cocoa.macosx.x86_64_1.1.200/eclipse_1607.so";

    @Test
    public void replacesTheJreTheLauncherJarAndTheLibrary() {
        // Both JRE lines become jre-versions/jre1.8, and the whole launcher jar and library paths
        // are replaced by the new ones.
        assertEquals("Java/jre-versions/jre1.8/bin\nJava/jre-versions/jre1.8/bin\nplugins/launcher_1.4.jar\n"
                + "plugins/cocoa_1.2/eclipse_2.so",
                ReplaceVersions.replace("1.8", "plugins/launcher_1.4.jar", "plugins/cocoa_1.2/eclipse_2.so", PLIST));
    }

    @Test
    public void nullArgumentsLeaveTheirPartAlone() {
        // With every argument null the text comes back unchanged; with only the version given,
        // only the two JRE paths change.
        assertEquals(PLIST, ReplaceVersions.replace(null, null, null, PLIST));
        assertEquals(PLIST.replace("jre1.7.0_45", "jre1.8").replace("Java/jre/", "Java/jre-versions/jre1.8/"),
                ReplaceVersions.replace("1.8", null, null, PLIST));
    }
}
