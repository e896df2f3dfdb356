/*
 * Runs the startup update pass for an OSGi-based application. It locates the install root, shows
 * an SWT splash with a progress bar, fetches a config.ini for this os/ws/arch from the update URL
 * and compares it with the local copy. Bundles listed remotely but absent from the plugins
 * directory are downloaded as .pack.gz, unpacked and installed into the BundleContext, while a
 * changed xul.version or a JVM version mismatch triggers a zip download into versioned
 * directories. update() drives the whole sequence through fields set by earlier steps (root,
 * configFile, pluginsDirectory, oldConfig, currentConfig), so the steps must run in its order; a
 * needed relaunch is written as a command line into the eclipse.exitdata property.
 */
package com.syvifen.builder.bootstrap;

import com.syvifen.builder.bootstrap.ui.SwtUI;
import com.syvifen.builder.bootstrap.utils.NetworkUtils;
import com.syvifen.builder.bootstrap.utils.ProgressMonitorInputStream;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the splash widgets and both configurations as instance fields, so the private steps only
 * work after update() has set them in its order.
 */
public class Updater {
    /**
     * Outcomes of update(); note that update() also returns UPDATE_OK after catching an exception
     * and showing it to the user.
     */
    public enum UpdateResult {
        UPDATE_FAILED, UPDATE_OK, UPDATE_DO_NOTHING, BOOTSTRAP_UPDATED, BUILDER_UPDATED_STARTREQUIRED, JVM_UPDATED;
    }

    private static final Logger log = LoggerFactory.getLogger(Updater.class);
    /**
     * Subdirectories of root that receive unzipped versions, one folder per version string (see
     * updateXul and updateJre).
     */
    public static final String XULRUNNER_VERSIONS_DIR = "xulrunner-versions";
    public static final String JRE_VERSIONS_DIR = "jre-versions";

    /**
     * Key in the remote config naming an image URL that replaces the splash image while an upgrade
     * runs.
     */
    static final String UPDATE_IMAGE = "update.image";

    /**
     * Compared between the local and remote configs; a difference alone is enough to start an
     * upgrade.
     */
    static final String XUL_VERSION = "xul.version";

    static final String JRE_BASE_URL = "jre.baseUrl";
    static final String JRE_VERSION = "jre.version";

    /**
     * Created without a device and shared by every splash widget.
     */
    static final Color BG_COLOR = new Color(null, 255, 255, 255);
    static final String SPLASH = "/webdata.png";

    static final String ICON = "/favicon.ico";
    static final String OSGI_EXTENSIONS = "osgi.framework.extensions";
    static final String OSGI_FRAMEWORK = "osgi.framework";
    static final String OSGI_BUNDLES = "osgi.bundles";
    static final String OSGI_FRAMEWORK_BUNDLE = "osgi.framework";
    /**
     * Location under which downloaded bundles are installed; uninstallBundle looks up bundles by
     * this and by the initial@ variant below, trying the initial@ form first.
     */
    static final String BUNDLE_LOCATION_PREFIX = "reference:file:plugins/";
    static final String BUNDLE_INITIAL_LOCATION_PREFIX = "initial@" + BUNDLE_LOCATION_PREFIX;
    static final String VERSION = "version";
    static final String UPDATE_URL = "update-url";
    static final String CONFIG_FILE = "config.ini";
    static final String CONFIG_DIR = "configuration";
    static final String SKIP_UPDATE = "skip.update";
    static final String UPDATE_USESYSPROXY = "update.useSystemProxy";
    static final String BUILDER_BUNDLE_NAME = "com.syvifen.builder";
    static final String BOOTSTRAP_BUNDLE_NAME = "com.syvifen.builder.bootstrap";
    static final String JRE_META_BUNDLE = "com.syvifen.jre";

    /**
     * Read once when the class loads and used as path segments of the update URLs; String.format
     * writes "null" into the URL if a property is unset.
     */
    final static String OSGIOS = System.getProperty("osgi.os");

    final static String OSGIWS = System.getProperty("osgi.ws");

    final static String OSGIARCH = System.getProperty("osgi.arch");
    final static String PROP_VM = "eclipse.vm";
    final static String PROP_VMARGS = "eclipse.vmargs";
    final static String PROP_COMMANDS = "eclipse.commands";
    final static String CMD_DATA = "-data";
    final static String CMD_VMARGS = "-vmargs";

    /**
     * Both timeouts apply only to fetching the remote config; plugin and zip downloads keep the
     * connection defaults.
     */
    final static int CONFIG_URL_CONNECT_TIMEOUT = 20 * 1000;
    final static int CONFIG_URL_READ_TIMEOUT = 20 * 1000;

    /**
     * Set by initialBundleSetup, which update() calls before any other step reads them.
     */
    File root;
    File configFile;
    File pluginsDirectory;

    Shell splash;
    Image image;
    ProgressBar bar;
    protected Label label;

    final BundleContext context;

    /**
     * oldConfig is the local config.ini read at the start of doUpgrade; currentConfig is the
     * remote one and is what gets written back to disk.
     */
    Properties oldConfig;
    Properties currentConfig;
    /**
     * Returned by LaunchConfigurer in setExitData; buildCommandLine prefers it over the eclipse.vm
     * property.
     */
    File jvm;
    protected Label imageLabel;
    /**
     * Set by setExitData; while true, finishStartupUi leaves the splash open.
     */
    boolean restarting;

    /**
     * The context supplies the update properties and is used to look up, install and uninstall
     * bundles.
     */
    Updater(final BundleContext context) {
        this.context = context;
    }

    /**
     * Runs the full update pass and reports what changed; update() itself does not restart, it
     * only returns a result and, on a JVM change, fills eclipse.exitdata.
     */
    public UpdateResult update() {
        // Must come first: the macOS check and every later step read root, configFile or
        // pluginsDirectory.
        initialBundleSetup();

        try {
            // Only the value "true" (any case) skips the update; an unset property means update.
            boolean doUpdate = !"true".equalsIgnoreCase(System.getProperty(SKIP_UPDATE));

            // The system proxy is used unless either setting is exactly "false"; unset values
            // leave it on.
            if (!"false".equalsIgnoreCase(System.getProperty("http.useSystemProxy"))
                    && !"false".equalsIgnoreCase(context.getProperty(UPDATE_USESYSPROXY))) {
                NetworkUtils.setupSystemProxy(context.getProperty(UPDATE_URL));
            }

            if (doUpdate) {
                // Non-null only on macOS when the plugins directory or config file is not
                // writable; the message is handed out through eclipse.exitdata.
                String macCheckResultMessage = macInstalledCorrectlyCheck();
                if (macCheckResultMessage != null) {
                    System.setProperty("eclipse.exitdata", macCheckResultMessage);
                    return UpdateResult.UPDATE_FAILED;
                }
            }

            // Checked before the splash exists, so on this path finishStartupUi runs with no
            // progress bar.
            if (LastResortGetInstaller.lastResortRequired(context)) {
                LastResortGetInstaller.performLastResort(context);
                return UpdateResult.UPDATE_DO_NOTHING;
            }

            // syncExec blocks until the splash is open, so later asyncExec calls find bar and
            // label already created.
            SwtUI.getInstance().getDisplay().syncExec(createProgressUIRunnable());

            if (doUpdate) {
                final List<String> newPlugins = doUpgrade();

                // The JRE check comes first because doUpgrade returns right after a JRE update,
                // before any plugin is downloaded; bootstrap is checked before builder.
                if (wasPluginInstalled(newPlugins, JRE_META_BUNDLE)) {
                    System.err.println("New JRE, relaunching...");
                    // Only the JVM path writes exit data here; the bootstrap path returns without
                    // it.
                    setExitData(true);
                    return UpdateResult.JVM_UPDATED;
                }

                if (wasPluginInstalled(newPlugins, BOOTSTRAP_BUNDLE_NAME)) {
                    System.err.println("Restarting...");
                    return UpdateResult.BOOTSTRAP_UPDATED;
                }

                if (wasPluginInstalled(newPlugins, BUILDER_BUNDLE_NAME)) {
                    return UpdateResult.BUILDER_UPDATED_STARTREQUIRED;
                }
            } else {
                log.info("not performing update because skip.update is set to true");
            }
            return UpdateResult.UPDATE_OK;
        } catch (final Exception e) {
            log.error("problem starting", e);
            if (splash != null && !splash.isDisposed()) {
                SwtUI.run().getDisplay().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageBox dialog =
                                new MessageBox(splash, SWT.ICON_ERROR | SWT.OK);
                        dialog.setText("Error");
                        // Uses the exception message as-is, which is the readable text given by
                        // the steps above.
                        if (e.getMessage() != null) {
                            dialog.setMessage("Error: " + e.getMessage());
                        } else {
                            dialog.setMessage("There has been an unexpected error: " + e);
                        }
                        dialog.open();
                    }
                });
            }
            return UpdateResult.UPDATE_OK;
        } finally {
            // Runs on every return path, including the early ones before the splash was built.
            finishStartupUi();
        }
    }

    /**
     * Marks the run as restarting, gets the JVM from LaunchConfigurer, builds the relaunch command
     * line and rewrites it with ReplaceVersions. On a JVM update only the JRE version is passed,
     * otherwise also the launcher jar and library paths from currentConfig.
     */
    private void setExitData(boolean jvmUpdate) {
        restarting = true;

        try {
            jvm = LaunchConfigurer.updateLaunchConfig(currentConfig, jvmUpdate);
        } catch (final IOException e) {
            // Wrapped so the catch in update() shows it to the user.
            throw new RuntimeException("Could not update launch configuration.", e);
        }

        final String commandLine = buildCommandLine();
        log.warn("Command line (before): " + commandLine);
        final String jreVersion = currentConfig.getProperty(JRE_VERSION);
        final String commandLineAfter;
        if (jvmUpdate) {
            commandLineAfter = ReplaceVersions.replace(jreVersion, null, null, commandLine);
        } else {
            final String launcherJar = currentConfig.getProperty(LaunchConfigurer.IO_ECLIPSE_LAUNCHER_PATH);
            final String library = currentConfig.getProperty(LaunchConfigurer.IO_ECLIPSE_LIBRARY_PATH);
            commandLineAfter = ReplaceVersions.replace(jreVersion, launcherJar, library, commandLine);
        }
        log.warn("Command line (after): " + commandLineAfter);
        // The rewritten command line is handed out through eclipse.exitdata.
        System.setProperty("eclipse.exitdata", commandLineAfter);
    }

    /**
     * Builds a newline-separated argument list: VM path, forced -Dosgi.clean=true and -DSWT_GTK3=0
     * unless already present, the VM args, eclipse.commands, then -vmargs and the VM args again.
     * Example: VM /j/java, vmargs "-Xmx1g", no commands gives
     * "/j/java\n-Dosgi.clean=true\n-DSWT_GTK3=0\n-Xmx1g\n-vmargs\n-Xmx1g".
     */
    private String buildCommandLine() {
        final StringBuffer result = new StringBuffer(512);
        if (jvm != null) {
            result.append(jvm.getAbsolutePath());
        } else {
            result.append(System.getProperty(PROP_VM));
        }
        result.append('\n');
        final String vmargs = System.getProperty(PROP_VMARGS);
        // A substring check, so a flag already present anywhere in vmargs is not added a second
        // time.
        if (!vmargs.contains("-Dosgi.clean=true")) {
            result.append("-Dosgi.clean=true");
            result.append('\n');
        }

        if (!vmargs.contains("-DSWT_GTK3=0")) {
            result.append("-DSWT_GTK3=0");
            result.append('\n');
        }
        result.append(vmargs);

        result.append('\n');
        final String property = System.getProperty(PROP_COMMANDS);
        if (property != null) {
            result.append(property);
        }
        // Keeps -vmargs on its own line when eclipse.commands does not end with a newline.
        if (result.charAt(result.length() - 1) != '\n') {
            result.append('\n');
        }
        result.append(CMD_VMARGS);
        result.append('\n');
        result.append(vmargs);
        return result.toString();
    }

    /**
     * Fills the progress bar, then, unless a restart is pending, disposes the splash and its image
     * about three seconds later from a background thread.
     */
    private void finishStartupUi() {
        SwtUI.getInstance().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // no progress bar when the update returned before the splash was made
                if (bar != null && !bar.isDisposed()) {
                    bar.setSelection(bar.getMaximum());
                }
            }
        });
        if (restarting) {
            log.info("Restarting, so not scheduling dispose of splash");
        } else {
            // Daemon thread, so the delayed dispose never keeps the JVM alive.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000); // dispose the splash a moment later
                    } catch (final InterruptedException ex) {
                        return;
                    }
                    final Display display = SwtUI.getInstance().getDisplay();
                    // The display may already be gone after the delay; posting to it then would
                    // fail.
                    if (display.isDisposed()) {
                        return;
                    }

                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            if (splash != null) {
                                splash.dispose();
                            }
                            if (image != null) {
                                image.dispose();
                            }
                        }
                    });
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Returns a user message only on macOS when the plugins directory or config.ini cannot be
     * written; otherwise null.
     */
    private String macInstalledCorrectlyCheck() {
        if (SWTUtils.getOs() != Constants.OS.OSX) {
            return null;
        }
        if (!pluginsDirectory.canWrite() || !configFile.canWrite()) {
            return "This application is unable write to its directory to update. Please move the application to your desktop folder and open the application from there.";
        }
        return null;
    }

    /**
     * Resolves the application root, exposes it as the io.home system property and derives the
     * config file (configuration/config.ini) and plugins directory from it.
     */
    private void initialBundleSetup() {
        root = com.syvifen.builder.bootstrap.utils.FileUtils.getApplicationRoot();
        System.setProperty("io.home", root.getAbsolutePath());
        log.info("app-dir:- {}", root);

        configFile = new File(
                new File(root, CONFIG_DIR), CONFIG_FILE);
        pluginsDirectory = new File(root, "plugins");

    }

    /**
     * Builds the splash (image, status label, progress bar) and must run on the UI thread. A
     * missing image is only logged, so the label and bar still appear and imageLabel stays null.
     */
    private Runnable createProgressUIRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                splash =
                        SWTUtils.newIOShell(null, SWT.SMOOTH);
                GridLayout layout = new GridLayout(1, false);
                splash.setLayout(layout);
                splash.setBackground(BG_COLOR);

                try {
                    image =
                            new Image(
                                    null,
                                    new BufferedInputStream(Updater.class.getClassLoader()
                                            .getResourceAsStream(SPLASH)));
                    imageLabel = new Label(splash, SWT.NONE);
                    imageLabel.setImage(image);
                    imageLabel.setLayoutData(new GridData(SWT.FILL));
                    imageLabel.setBackground(BG_COLOR);
                } catch (Exception e) {
                    log.warn("Cannot show splash image", e);
                }
                label = new Label(splash, SWT.NONE);
                label.setText("Starting up..");
                label.setBackground(BG_COLOR);
                label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                bar = new ProgressBar(splash, SWT.SMOOTH);
                bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

                bar.setBackground(BG_COLOR);

                splash.pack();
                SWTUtils.centerOnMonitor(splash);
                splash.open();
            }
        };
    }

    private void uninstallAndDeletePlugins(Properties config) {
        final HashSet<String> bundleNames = new HashSet<String>();
        for (final String bundle : getBundles(config, true)) {
            bundleNames.add(stripJarSuffix(bundle));
        }
        log.info("Used bundles: {}", bundleNames);
        for (final File file : pluginsDirectory
                .listFiles()) {
            if (!file.exists()) {
                continue;
            }
            String name = file.getName();
            log.info("Checking if {} required", name);
            if (!bundleNames.contains(stripJarSuffix(name))) {
                try {
                    // Bootstrap bundles are never removed here, whatever their version.
                    if (!name.startsWith(BOOTSTRAP_BUNDLE_NAME)) {
                        uninstallBundle(name);
                        deleteBundle(file);
                    } else {
                        log.info("Bootstrap bundle, not uninstalling: {}", name);
                    }
                } catch (final IOException e) {
                    log.warn("Exception", e);
                }
            }
        }
    }

    /**
     * Unpacked bundles are directories and go through FileUtils.delete; plain jars are deleted
     * with Files.delete.
     */
    private void deleteBundle(File file) throws IOException {
        log.info("Deleting bundle: {}", file);
        if (file.isDirectory()) {
            FileUtils.delete(file);
        } else {
            Files.delete(file.toPath());
        }
    }

    /**
     * Tries the initial@ location first, then the plain one. A bundle that is not found, or fails
     * to uninstall, is only logged, so the caller still deletes its file.
     */
    private void uninstallBundle(String name) {
        log.info("Uninstalling: {}", name);
        String location = BUNDLE_INITIAL_LOCATION_PREFIX + name;
        log.info("removing the bundle from the context({})", location);
        Bundle bundle = context.getBundle(location);
        if (bundle == null) {
            location = BUNDLE_LOCATION_PREFIX + name;
            bundle = context.getBundle(location);
        }

        if (bundle == null) {
            log.info("Bundle not found to uninstall: {}", name);
            return;
        }

        log.info("bundle({}) found with this location:- {}", name, location);

        try {
            bundle.uninstall();
        } catch (final BundleException be) {
            log.warn("exception removing bundle:- {}", be.getMessage());
        }
    }

    /**
     * Removes only a final ".jar": "a.jar" becomes "a", "a.jar.bak" is unchanged.
     */
    private String stripJarSuffix(String name) {
        return name.replaceFirst("\\.jar$", "");
    }

    /**
     * Counts a plugin as present if any entry in the plugins directory starts with its name, after
     * dropping a trailing slash; "foo_1/" matches both "foo_1" and "foo_1.jar". A missing
     * directory gives null from listFiles and so false.
     */
    private boolean pluginInstalled(String prefix) {
        final String p = prefix.replaceFirst("/$", "");
        final File[] matches = pluginsDirectory.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(final File dir, final String name) {
                return name.startsWith(p);
            }
        });

        if (matches != null && matches.length > 0) {
            // plugin already installed
            return true;
        }
        return false;
    }

    /**
     * Writes currentConfig to a temp file first and then moves it over config.ini with atomicMove;
     * any failure is fatal to the update.
     */
    private void writeNewConfigFile() {
        try {
            log.debug("updating local config file");

            final File file = File.createTempFile("updater", "strap");

            try (FileOutputStream out = new FileOutputStream(file)) {
                currentConfig.store(out, "OK!");
            }
            com.syvifen.builder.bootstrap.utils.FileUtils.atomicMove(file, configFile);
        } catch (final IOException e) {
            log.warn("Exception", e);
            throw new RuntimeException("Could not write config file", e);
        }
    }

    /**
     * Reads the local config.ini; returns empty properties if it cannot be read.
     */
    private Properties readConfigFile() {
        // Read at the start of each doUpgrade; the result becomes oldConfig.
        try (FileInputStream in = new FileInputStream(configFile)) {
            final Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (final IOException e) {
            e.printStackTrace();
            log.error("Can't read existing config.ini", e);
            return new Properties();
        }
    }

    /**
     * Returns the bundle names from the config, with directory entries keeping their trailing
     * slash, that pluginInstalled does not find; a non-empty result means plugins must be
     * downloaded.
     */
    private List<String> pluginsForUpdate(Properties config) {
        final List<String> list = new ArrayList<String>();

        List<String> plugins = getBundles(config, false);
        for (final String name : plugins) {
            if (!pluginInstalled(name)) {
                list.add(name);
            }
        }
        return list;
    }

    /**
     * Collects bundle file names from osgi.bundles (comma-separated, anything after "@" dropped),
     * plus the extension and framework entries with their URL prefixes removed. Example:
     * "a.jar@start, b_1/" gives ["a.jar", "b_1/"], or ["a.jar", "b_1.jar"] when convertDirsToJars
     * is set.
     */
    private List<String> getBundles(Properties config, boolean convertDirsToJars) {
        final List<String> list = new ArrayList<String>();
        for (final String plugin : config.getProperty(
                OSGI_BUNDLES).split(",")) {
            // Trimmed before splitting, so " b@4" becomes "b".
            String name = plugin.trim().split("@")[0];
            if (convertDirsToJars) {
                name = toJarFileName(name);
            }
            list.add(name);
        }

        if (config.getProperty(OSGI_EXTENSIONS) != null) {
            String name = config.getProperty(OSGI_EXTENSIONS)
                    .replace("reference:file:", "").trim();
            if (convertDirsToJars) {
                name = toJarFileName(name);
            }
            list.add(name);
        }
        if (config.getProperty(OSGI_FRAMEWORK) != null) {
            String name = config.getProperty(OSGI_FRAMEWORK)
                    .replace("file:plugins/", "").trim();
            if (convertDirsToJars) {
                name = toJarFileName(name);
            }
            list.add(name);
        }
        return list;
    }

    /**
     * "x/" and "x" both become "x.jar"; "x.jar" is returned unchanged.
     */
    private String toJarFileName(String name) {
        if (name.endsWith(".jar")) {
            return name;
        }
        // it is actually a directory
        return name.replaceFirst("/$", "") + ".jar";
    }

    /**
     * connect to update url and download all the required the plugins, and dump
     * them in to the plugins directory
     */
    private void downloadAndInstallPlugins() {
        // Uses update-url from the remote config here, whereas currentConfig() reads it from the
        // context.
        final String url = currentConfig.getProperty(UPDATE_URL);
        if (url == null) {
            throw new RuntimeException("No update URL specified");
        }

        // The trailing slash matters: new URL(base, name) then resolves inside the plugins folder,
        // giving ".../x86_64/plugins/a.jar.pack.gz"; without it the last segment would be
        // replaced.
        final String bundlesUrl =
                String.format("%s/%s/%s/%s/%s/", url, OSGIOS,
                        OSGIWS, OSGIARCH, "plugins");

        final URL baseBundleUrl;
        try {
            baseBundleUrl = new URL(bundlesUrl);
            log.debug("plugins URL:- " + bundlesUrl);
        } catch (final MalformedURLException e1) {
            throw new RuntimeException("Bad plugins URL:- " + bundlesUrl);
        }

        List<String> bundles = getBundles(currentConfig, false);
        for (String name : bundles) {
            try {
                // Only missing plugins are fetched; anything already in the plugins directory is
                // skipped.
                if (pluginInstalled(name)) {
                    log.info("plugin({}) found locally", name);
                    continue;
                }

                final boolean unpack;
                // A trailing slash marks a directory-form bundle: it is downloaded as a jar and
                // also unzipped into a directory of the same name without ".jar".
                if (name.endsWith("/")) {
                    unpack = true;
                    name = toJarFileName(name);
                } else {
                    unpack = false;
                }


                log.info("plugin({}) not found locally, will attempt to download", name);
                File jarFile = new File(pluginsDirectory, name);
                // The server file is the jar name plus ".pack.gz", e.g. "b_1.jar.pack.gz";
                // packed=true sends it through Unpacker.
                download(new URL(baseBundleUrl, name + ".pack.gz"), jarFile, true, unpack);

                log.info("installing the plugin:- {}", name);
                try (InputStream jarStream = new FileInputStream(jarFile)) {
                    // Installed under the same location prefix that uninstallBundle looks for
                    // later.
                    context.installBundle(BUNDLE_LOCATION_PREFIX + name, jarStream);
                }
            } catch (final BundleException be) {
                log.warn("problem installing plugin:- {}", be.getMessage());
                throw new RuntimeException("Could not install updates.", be);
            } catch (final IOException e) {
                log.warn("problem getting plugin:- {}", e.getMessage());
                throw new RuntimeException("Could not download updates.\n" +
                        "Please check your internet connection and try again.", e);
            }

        }
    }

    /**
     * Same download without unzipping into a directory.
     */
    private void download(URL url, File file, boolean packed) {
        download(url, file, packed, false);
    }

    /**
     * Streams the URL into a temp file while the progress bar tracks bytes read, optionally
     * unpacks it, optionally unzips it beside the target, then moves the temp file onto the target
     * with atomicMove. Every failure becomes a RuntimeException.
     */
    private void download(URL url, File file, boolean packed, boolean unjar) {
        log.info("Downloading " + url);

        updateStatus("Updating component");

        final URLConnection openConnection;
        try {
            openConnection = url.openConnection();
        } catch (IOException e1) {
            throw new RuntimeException("Could not connect to download updates.\n" +
                    "Please check your internet connection and try again.", e1);
        }
        // SWT widgets may only be touched on the UI thread, so progress updates are posted with
        // asyncExec.
        final ProgressMonitorInputStream.ProgressMonitor monitor = new ProgressMonitorInputStream.ProgressMonitor() {
            @Override
            public void setProgress(final int i) {
                SwtUI.getInstance().getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (!bar.isDisposed()) {
                            bar.setSelection(i);
                        }
                    }
                });
            }
        };

        File temp;
        try {
            temp = File.createTempFile("iotemp", ".tmp");
        } catch (final IOException e) {
            throw new RuntimeException("Could not create temporary file.", e);
        }
        try (ProgressMonitorInputStream pmis =
                new ProgressMonitorInputStream(monitor,
                        new BufferedInputStream(openConnection.getInputStream()));
             OutputStream to =
                     new BufferedOutputStream(new FileOutputStream(temp))) {
            // URLConnection reports -1 when the server gives no length; the bar maximum is set to
            // whatever is returned.
            final int fileSize = openConnection.getContentLength();
            SwtUI.getInstance().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (!bar.isDisposed()) {
                        bar.setMaximum(fileSize);
                    }
                }
            });
            com.syvifen.builder.bootstrap.utils.FileUtils.copy(pmis, to);
        } catch (IOException e) {
            throw new RuntimeException("Could not connect to download updates.\n" +
                    "Please check your internet connection and try again.", e);
        }

        if (packed) {
            // Unpacker returns a new file, which replaces temp for the steps below.
            temp = Unpacker.unpack(temp);
        }
        if (unjar) {
            // "/p/b_1.jar" unzips into "/p/b_1"; the jar itself is still moved to "/p/b_1.jar"
            // afterwards.
            final File dir = new File(file.getAbsolutePath().replaceFirst("\\.jar$", ""));
            dir.mkdirs();
            try {
                Unzip.unzip(temp, dir);
            } catch (IOException e) {
                throw new RuntimeException("Cannot unzip archive");
            }
        }

        try {
            com.syvifen.builder.bootstrap.utils.FileUtils.atomicMove(temp, file);
        } catch (IOException e) {
            throw new RuntimeException("Could not move file.", e);
        }
    }

    /**
     * Posts the text to the splash label on the UI thread; does nothing once the display is
     * disposed.
     */
    public void updateStatus(final String text) {
        final Display display = SwtUI.getInstance().getDisplay();
        if (display.isDisposed()) {
            return;
        }
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!label.isDisposed()) {
                    label.setText(text);
                }
            }
        });
    }

    /**
     * Fetches the remote config from "<update-url>/<os>/<ws>/<arch>/configuration/config.ini",
     * e.g. "U/linux/gtk/x86_64/configuration/config.ini", with 20 s timeouts. Failures are
     * rethrown with a user-facing message; the elapsed time is logged either way.
     */
    private Properties currentConfig() {
        final String url = context.getProperty(UPDATE_URL);
        log.info("update url is:- {}", url);
        if (url == null) {
            log.warn("No update URL specified");
            throw new RuntimeException("No update URL specified");
        }

        final String configUrl =
                String.format("%s/%s/%s/%s/%s/%s", url, OSGIOS,
                        OSGIWS, OSGIARCH,
                        CONFIG_DIR, CONFIG_FILE);
        Properties result = null;
        long start = new Date().getTime();
        try {
            result = new Properties();
            log.info("getting config:- {}", configUrl);
            final URL updateUrl = new URL(configUrl);
            URLConnection urlConnection = updateUrl.openConnection();
            urlConnection.setConnectTimeout(CONFIG_URL_CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(CONFIG_URL_READ_TIMEOUT);
            try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                result.load(in);
            }
            log.debug("loaded properties from update url");
        } catch (final IOException e) {
            log.warn("Cannot read up to date config.ini, error:- {}", e.getMessage());
            throw new RuntimeException("Could not check for updates.\n" +
                    "Please check your internet connection and try again.", e);
        } finally {
            long stop = new Date().getTime();
            log.info("config read took {} ms", (stop - start));
        }
        return result;
    }

    /**
     * return the plugins that were updated
     */
    private List<String> doUpgrade() {
        // Cleanup against the old config runs before the remote fetch, so leftovers go even if the
        // fetch then fails.
        oldConfig = readConfigFile();
        uninstallAndDeletePlugins(oldConfig);

        // Any failure here propagates up to update() and stops the upgrade.
        currentConfig = currentConfig();

        final List<String> newPlugins = new ArrayList<String>();

        // Every remote key is copied into Activator.environmentInfo.
        for (final Object s : currentConfig.keySet()) {
            Activator.environmentInfo.setProperty(s.toString(), currentConfig.get(s).toString());
        }

        // Missing plugins are computed before the JRE check, so the JRE path still returns them,
        // although none are downloaded in this pass.
        newPlugins.addAll(pluginsForUpdate(currentConfig));
        try {
            if (!LaunchConfigurer.currentJvmIsCorrectVersion(currentConfig)) {
                showUpgradingImage();
                updateJre();
                // Marker name that update() checks in order to return JVM_UPDATED.
                newPlugins.add(JRE_META_BUNDLE);
                return newPlugins;
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot load properties", e);
        }

        // Upgrading when a plugin is missing or xul.version differs from the local config.
        boolean upgrading = newPlugins.size() > 0 || changed(XUL_VERSION);
        if (upgrading) {
            showUpgradingImage();
            if (newPlugins.size() > 0) {
                downloadAndInstallPlugins();
            }

            // updateXul compares the versions again and does nothing if they match.
            updateXul();
        }
        // Written even when nothing changed, so the next run's oldConfig equals this
        // currentConfig.
        writeNewConfigFile();
        // The second cleanup against the new config is skipped when a new bootstrap bundle came
        // in.
        if (!wasPluginInstalled(newPlugins, BOOTSTRAP_BUNDLE_NAME)) {
            uninstallAndDeletePlugins(currentConfig);
        }
        return newPlugins;
    }

    /**
     * Optional: downloads the update.image URL to a temp file and swaps it into the splash on the
     * UI thread; any failure is only logged and the old image stays.
     */
    private void showUpgradingImage() {
        final String imageUrl = currentConfig.getProperty(UPDATE_IMAGE);
        if (imageUrl != null) {
            try {
                final File file = Files.createTempFile("image", "png").toFile();
                download(new URL(imageUrl), file, false);
                SwtUI.getInstance().getDisplay().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        Image previousImage = image;
                        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                            image = new Image(null, in);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        imageLabel.setImage(image);
                        // The old image is disposed only after the label shows the new one.
                        previousImage.dispose();
                    }
                });
                file.delete();
            } catch (Exception e) {
                log.warn("Cannot update image", e);
            }
        }
    }

    /**
     * Returns false when old and new xul.version are equal, both null included. Otherwise
     * downloads "<xul.baseUrl><ver>/<os path>/<arch>/xulrunner.zip", e.g. base +
     * "v/linux/gtk/x86_64/xulrunner.zip", and unzips it into root/xulrunner-versions/<ver>.
     */
    private boolean updateXul() {
        final String xulVersion = currentConfig.getProperty(XUL_VERSION);
        log.warn("Current XUL version {}", oldConfig.get(XUL_VERSION));
        log.warn("New XUL version {}", xulVersion);
        if (Objects.equals(oldConfig.get(XUL_VERSION), xulVersion)) {
            return false;
        } else {

            final String baseUrl = currentConfig.getProperty("xul.baseUrl", "https://downloads.example/xulrunner/");
            final String url =
                    baseUrl + xulVersion + "/" + getOSName() + "/" + getArchName() + "/xulrunner.zip";
            final File xulRunnerVersion = new File(
                    new File(root, XULRUNNER_VERSIONS_DIR), xulVersion);
            xulRunnerVersion.mkdirs();
            final File temp = createTempFile();
            try {
                download(new URL(url), temp, false);
            } catch (MalformedURLException e) {
                throw new RuntimeException("Bad update URL: " + url, e);
            }
            try {
                Unzip.unzip(temp, xulRunnerVersion);
            } catch (IOException e) {
                throw new RuntimeException("Could not unzip updates.", e);
            }
            // The temp zip is deleted only after a successful unzip; an exception skips this line.
            temp.delete();
            return true;
        }
    }

    /**
     * The suffix has no dot, so names look like "temp123zip"; failure becomes a RuntimeException.
     */
    public File createTempFile() {
        final File temp;
        try {
            temp = Files.createTempFile("temp", "zip").toFile();
        } catch (final IOException e) {
            throw new RuntimeException("Could not create temporary file.", e);
        }
        return temp;
    }

    /**
     * Downloads "<jre.baseUrl><os path>/<arch>/jre<ver>.packed.zip", unzips it into
     * root/jre-versions, expecting a "jre<ver>" folder, then runs Unpacker.unpackJars over the
     * whole directory. Example: ver V on 32-bit Windows gives base +
     * "win32/win32/x86/jreV.packed.zip".
     */
    private boolean updateJre() {
        final String version = currentConfig.getProperty(JRE_VERSION);
        log.warn("Updating JRE to version {}", version);

        final String baseUrl = currentConfig.getProperty(JRE_BASE_URL, "https://downloads.example/jre/");
        final String url =
                baseUrl + getOSName() + "/" + getArchName() + "/jre"
                        + version + ".packed.zip";
        final File jreVersionsDir = new File(
                root, JRE_VERSIONS_DIR);
        jreVersionsDir.mkdirs();
        final File temp = createTempFile();
        try {
            download(new URL(url), temp, false);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Bad update URL: " + url, e);
        }
        try {
            Unzip.unzip(temp, jreVersionsDir);
        } catch (IOException e) {
            throw new RuntimeException("Could not unzip updates.", e);
        }
        temp.delete();

        Unpacker.unpackJars(jreVersionsDir);

        // On Linux, execute permission for owner, group and others is added to bin/java so the
        // relaunch can start it; existing permissions are kept.
        if (SWTUtils.getOs() == Constants.OS.LINUX) {
            Path executable = new File(jreVersionsDir, "jre" + version + "/bin/java").toPath();
            try {
                HashSet<PosixFilePermission> set = new HashSet<>(Files.getPosixFilePermissions(executable));
                set.add(PosixFilePermission.OWNER_EXECUTE);
                set.add(PosixFilePermission.GROUP_EXECUTE);
                set.add(PosixFilePermission.OTHERS_EXECUTE);
                Files.setPosixFilePermissions(executable, set);
            } catch (IOException e) {
                throw new RuntimeException("Could not update file permissions.", e);
            }
        }

        return true;
    }

    /**
     * Null-safe comparison: a key absent from both configs is unchanged; absent from only one is
     * changed.
     */
    private boolean changed(String key) {
        final String version = currentConfig.getProperty(key);
        final String oldVersion = oldConfig.getProperty(key);
        return !Objects.equals(oldVersion, version);
    }

    /**
     * Maps os.name to the "<os>/<ws>" path used in download URLs. Checks run in order win, mac,
     * then linux or nix, and the first match wins; anything else throws.
     */
    private static String getOSName() {
        String osNameProperty = System.getProperty("os.name");

        if (osNameProperty == null) {
            throw new RuntimeException("os.name property is not set");
        }

        osNameProperty = osNameProperty.toLowerCase();

        if (osNameProperty.contains("win")) {
            return "win32/win32";
        }
        if (osNameProperty.contains("mac")) {
            return "macosx/cocoa";
        }
        if (osNameProperty.contains("linux") || osNameProperty.contains("nix")) {
            return "linux/gtk";
        }
        throw new RuntimeException("Unknown OS name: " + osNameProperty);
    }

    /**
     * "x86_64" only when sun.arch.data.model is "64"; any other value, or none, gives "x86".
     */
    private static String getArchName() {
        if ("64".equals(System.getProperty("sun.arch.data.model"))) {
            return "x86_64";
        }
        return "x86";
    }

    /**
     * Matches the exact name or the name followed by "_": "com.syvifen.builder_2.jar" matches the
     * builder, but "com.syvifen.builder.bootstrap_1.jar" does not, because the next character is
     * ".".
     */
    private boolean wasPluginInstalled(List<String> newPlugins, String expectedPluginName) {
        for (String pluginName : newPlugins) {
            if (pluginName.equals(expectedPluginName) || pluginName.startsWith(expectedPluginName + "_")) {
                return true;
            }
        }
        return false;
    }
}
