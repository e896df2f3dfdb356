/*
 * Reads and rewrites the launcher's ini file through the Equinox launcher-data model. configure
 * adds a GTK version option on Linux when it is absent. updateLaunchConfig points the ini at a new
 * JRE and, unless only the JVM changed, at new launcher jar and library paths, and on OSX it also
 * patches Info.plist. currentJvmIsCorrectVersion compares the ini's JVM path with the wanted
 * version. Each method builds a fresh EquinoxLauncherData, lets the EclipseLauncherParser
 * constructor fill it from the file, and saves edits through that same parser.
 */
package com.syvifen.builder.bootstrap;

import com.syvifen.builder.bootstrap.eclipse.EclipseLauncherParser;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.equinox.internal.frameworkadmin.equinox.EquinoxLauncherData;
import org.eclipse.equinox.internal.frameworkadmin.equinox.ParserUtils;
import org.eclipse.equinox.internal.provisional.frameworkadmin.LauncherData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchConfigurer {

    private static final Logger log = LoggerFactory.getLogger(LaunchConfigurer.class);

    /**
     * These keys are read from the update config and give the new launcher jar and native library
     * paths.
     */
    static final String IO_ECLIPSE_LIBRARY_PATH = "io.eclipse.library.path";
    static final String IO_ECLIPSE_LAUNCHER_PATH = "io.eclipse.launcher.path";
    /**
     * Written as a program argument followed by the value "2".
     */
    static final String GTK_VERSION = "--launcher.GTK_version";

    /**
     * Returns true only when the ini was changed and saved. A save failure is logged and rethrown,
     * which makes onStart exit with an error. Setting the skip-update system property to true
     * turns the check off.
     */
    public static boolean configure() throws Exception {
        boolean changes = false;

        if ("true".equalsIgnoreCase(System.getProperty(Updater.SKIP_UPDATE))) {
            log.info("not checking launch configuration, because skip.update is set to true");
            return false;
        }

        File launcherConfigFile = getLauncherConfigFile();

        log.info("launcher config is:- {}", launcherConfigFile);

        EquinoxLauncherData launcherData = new EquinoxLauncherData("Equinox", "3.3", "Eclipse.exe", "3.2");
        EclipseLauncherParser parser = new EclipseLauncherParser(launcherConfigFile, launcherData);

        // Only the option name is checked, so an existing value is kept whatever it is.
        if (SWTUtils.getOs() == Constants.OS.LINUX && launcherMissingArg(launcherData, GTK_VERSION)) {
            System.err.println("Missing GTK version, adding");
            log.info("adding default file encoding to application ini");
            launcherData.addProgramArg(GTK_VERSION);
            launcherData.addProgramArg("2");
            changes = true;
        }

        if (changes) {
            log.info("saving changes to application ini");
            try {
                parser.save(launcherData, true);
            } catch (Exception e) {
                log.error("ERROR - unable to save launcher config", e);
                throw e;
            }
        }

        return changes;
    }

    /**
     * With jvmUpdate true, only the JVM path changes (and on OSX the JRE part of Info.plist); with
     * false, -startup and --launcher.library are rewritten too. Returns the relative JVM file
     * written to the ini; for example, version 1.8.0 gives jre-versions/jre1.8.0/bin/java on
     * Linux.
     */
    public static File updateLaunchConfig(Properties config, boolean jvmUpdate) throws IOException {
        String version = config.getProperty(Updater.JRE_VERSION);

        File importIniFile = getLauncherConfigFile();
        String launcherJar = config.getProperty(IO_ECLIPSE_LAUNCHER_PATH);
        String library = config.getProperty(IO_ECLIPSE_LIBRARY_PATH);

        EquinoxLauncherData launcherData = new EquinoxLauncherData("Equinox", "3.3", "Eclipse.exe", "3.2");
        EclipseLauncherParser parser = new EclipseLauncherParser(importIniFile, launcherData);

        if (!jvmUpdate) {
            // The arguments are copied into an ArrayList so the list can be changed in place,
            // which the fixed-size Arrays.asList view would not allow.
            List<String> args = new ArrayList<String>(Arrays.asList(launcherData.getProgramArgs()));
            log.info("Program arguments before: {}", args);
            // On OSX both values get the ../Resources/Java/ prefix, matching the JVM path set
            // below.
            ParserUtils.setValueForArgument("-startup", SWTUtils.getOs() == Constants.OS.OSX ? "../Resources/Java/" + launcherJar : launcherJar, args);
            ParserUtils.setValueForArgument("--launcher.library", SWTUtils.getOs() == Constants.OS.OSX ? "../Resources/Java/" + library : library, args);
            log.info("Program arguments now: {}", args);
            // setProgramArgs appends to the arguments it holds, so they are cleared first
            launcherData.setProgramArgs(null);
            launcherData.setProgramArgs(args.toArray(new String[args.size()]));

            if (SWTUtils.getOs() == Constants.OS.OSX) {
                log.info("Updating info.plist jre & equinox");
                updateInfoPlist(version, launcherJar, library);
            }
        } else if (SWTUtils.getOs() == Constants.OS.OSX) {
            log.info("Updating info.plist jre only");
            updateInfoPlist(version, null, null);
        }

        // OSX points at the libjli dylib, Linux at bin/java, and every other OS at bin/javaw.
        if (SWTUtils.getOs() == Constants.OS.OSX) {
            launcherData.setJvm(new File("../Resources/Java/jre-versions/jre" + version + "/lib/jli/libjli.dylib"));
        } else if (SWTUtils.getOs() == Constants.OS.LINUX) {
            launcherData.setJvm(new File("jre-versions" + File.separator + "jre" + version + File.separator + "bin" + File.separator + "java"));
        } else {
            launcherData.setJvm(new File("jre-versions" + File.separator + "jre" + version + File.separator + "bin" + File.separator + "javaw"));
        }

        log.info("Set JVM: {}", launcherData.getJvm());

        log.info("saving changes to application ini");
        parser.save(launcherData, true);

        return launcherData.getJvm();
    }

    /**
     * Reads the whole plist as UTF-8, passes it through ReplaceVersions and overwrites the file;
     * null arguments leave the matching paths unchanged. The plist is resolved two levels above
     * the application root.
     */
    private static void updateInfoPlist(String version, String launcherJar, String library) throws IOException {
        Path plist = new File(com.syvifen.builder.bootstrap.utils.FileUtils.getApplicationRoot(), "../../Info.plist").toPath();
        log.warn("Info.plist being updated: " + plist.toFile().getAbsolutePath());

        Charset utf8 = Charset.forName("UTF-8");
        String plistString = new String(Files.readAllBytes(plist), utf8);
        String newPlistString = ReplaceVersions.replace(version, launcherJar, library, plistString);
        Files.write(plist, newPlistString.getBytes(utf8), StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * A config with no JRE version counts as correct, and an ini with no JVM entry counts as
     * incorrect. Otherwise a substring test decides, so a wanted version of 1.8 also matches a
     * path containing jre1.8.0.
     */
    public static boolean currentJvmIsCorrectVersion(Properties config) throws IOException {
        String version = config.getProperty(Updater.JRE_VERSION);
        if (version == null) {
            log.warn("no jre specified in config, assuming it is correct");
            return true;
        }
        log.warn("desired jvm version is:- {}",version );
        File launcherConfigFile = getLauncherConfigFile();

        EquinoxLauncherData launcherData = new EquinoxLauncherData("Equinox", "3.3", "Eclipse.exe", "3.2");
        // parsing the config file fills launcherData
        new EclipseLauncherParser(launcherConfigFile, launcherData);
        File jvm = launcherData.getJvm();
        if (jvm == null) {
            log.warn("unable to get current jvm version from equinox....");
            return false;
        }

        log.warn("current jvm is:- {}", jvm.getAbsolutePath());

        return jvm.getAbsolutePath().contains("jre" + version);
    }

    private static File getLauncherConfigFile() {
        File root = com.syvifen.builder.bootstrap.utils.FileUtils.getApplicationRoot();
        File launcherConfigFile;
        // on OSX the config file is looked up in the working directory
        if (SWTUtils.getOs() == Constants.OS.OSX)
            launcherConfigFile = new File(System.getProperty("user.dir"), "import.io.ini");
        else
            launcherConfigFile = new File(root, "import.io.ini");
        return launcherConfigFile;
    }

    /**
     * True when arg is not an exact element of the current program arguments.
     */
    private static boolean launcherMissingArg(LauncherData launcherData, String arg) {
        return !Arrays.asList(launcherData.getProgramArgs()).contains(arg);
    }

}
