/*
 * Rewrites JRE, launcher jar and native library paths inside a text, here the Info.plist contents.
 * A null argument leaves that kind of path untouched.
 */
package com.syvifen.builder.bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceVersions {

    private static final Logger log = LoggerFactory.getLogger(ReplaceVersions.class);

    public static String replace(String jreVersion, String launcher, String lib, String input) {
        log.info("Running replace: {} {} {}", jreVersion, launcher, lib);

        String output = input;
        if (jreVersion != null) {
            // The first pattern turns a plain Java/jre/ path into a versioned one, and the second
            // rewrites every versioned jre folder name. For example, with version 1.8, both
            // "Java/jre/bin" and "jre-versions/jre1.7/bin" end as "jre-versions/jre1.8/bin".
            output = output.replaceAll("Java/jre/", "Java/jre-versions/jre" + jreVersion + "/");
            output = output.replaceAll("jre-versions/jre[^/]*", "jre-versions/jre" + jreVersion);
        }

        if (launcher != null) {
            // The lazy .*? stops at the first .jar after each launcher_ prefix, so each match
            // covers a single file name.
            output = output.replaceAll("plugins/org\\.eclipse\\.equinox\\.launcher_.*?\\.jar", launcher);
        }

        if (lib != null) {
            output = output.replaceAll("plugins/org\\.eclipse\\.equinox\\.launcher\\.cocoa.*?/eclipse_.*?\\.so", lib);
        }

        return output;
    }

}
