/*
 * Runs the bootstrap as an Equinox application: it picks a headless or SWT user interface,
 * configures logging, then checks the launcher settings, runs the updater and starts the builder
 * bundle. In headless mode the start-up steps run on the calling thread, which then blocks on the
 * UI; with SWT they run on a new thread while the calling thread drives the SWT event loop. The
 * start-up steps report their outcome by setting an exit code on the UI and stopping it, and start
 * turns that code into the value returned to the platform.
 */
package com.syvifen.builder.bootstrap;

import com.syvifen.builder.bootstrap.ui.HeadlessUI;
import com.syvifen.builder.bootstrap.ui.SwtUI;
import com.syvifen.builder.bootstrap.ui.UI;
import com.syvifen.builder.bootstrap.utils.ApplicationLoggingConfig;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootstrapApplication implements IApplication {
    private static final Logger log = LoggerFactory.getLogger(BootstrapApplication.class);

    @Override
    public Object start(final IApplicationContext applicationContext) throws Exception {
        try {
            System.err.println("Starting application...");
            final UI ui;

            // Headless mode is chosen by the -crawl argument, see isHeadless.
            if (isHeadless()) {
                ui = HeadlessUI.run();
                ApplicationLoggingConfig.configure(true);

                onStart(applicationContext, ui);
                ui.block();
            } else {
                ui = SwtUI.run();
                ApplicationLoggingConfig.configure(false);
                System.setProperty("eclipse.exitdata", "");
                // onStart gets its own thread because loopSWTDispatch keeps the calling thread
                // inside the SWT event loop until the UI is stopped.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onStart(applicationContext, ui);
                    }
                }).start();
                ((SwtUI) ui).loopSWTDispatch();
            }

            // EXIT_ERROR becomes the plain value 1, and EXIT_NORMAL or any code not listed becomes
            // EXIT_OK.
            UI.ExitCode exitCode = ui.getExitCode();
            switch (exitCode) {
                case EXIT_ERROR:
                    return 1;

                case EXIT_RELAUNCH:
                    return IApplication.EXIT_RELAUNCH;

                case EXIT_RESTART:
                    return IApplication.EXIT_RESTART;

                case EXIT_NORMAL:
                default:
                    return IApplication.EXIT_OK;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            System.err.println("error:- " + e.getMessage());
            return 1;
        }
    }

    /**
     * The steps run in order: launcher config check, update, then a switch that either stops the
     * UI with an exit code or starts the builder. Every stopping path sets the exit code before
     * calling stop, so start reads the right code once the UI returns.
     */
    private void onStart(final IApplicationContext applicationContext, final UI ui) {
        BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();

        log.info("starting bootstrap, version:- " + bundleContext.getBundle().getVersion());

        log.info("running launch configurer");
        boolean launcherConfigChanged = false;
        // If the launcher configuration fails, start-up ends with EXIT_ERROR before any update is
        // tried.
        try {
            launcherConfigChanged = LaunchConfigurer.configure();
        } catch (Exception e) {
            log.info("unable to update launcher config. Exiting");
            ui.setExitCode(UI.ExitCode.EXIT_ERROR);
            ui.stop();
            return;
        }

        Updater updater = null;
        Updater.UpdateResult updateResult;
        // Headless runs skip the updater and go straight to the normal start.
        if (ui instanceof HeadlessUI) {
            updateResult = Updater.UpdateResult.UPDATE_OK;
        } else {
            log.info("running updater");
            updater = new Updater(bundleContext);
            updateResult = updater.update();
            // A changed launcher config forces a restart even when the update needed none, so the
            // process comes back with the rewritten settings; for example, changed=true with
            // UPDATE_OK becomes BOOTSTRAP_UPDATED and then EXIT_RESTART.
            if (launcherConfigChanged && updateResult != Updater.UpdateResult.BOOTSTRAP_UPDATED) {
                updateResult = Updater.UpdateResult.BOOTSTRAP_UPDATED;
            }
        }

        switch (updateResult) {
            case UPDATE_FAILED:
                log.info("builder update failed, see log. Exiting");
                ui.setExitCode(UI.ExitCode.EXIT_ERROR);
                ui.stop();
                break;

            case BOOTSTRAP_UPDATED:
                ui.setExitCode(UI.ExitCode.EXIT_RESTART);
                ui.stop();
                break;

            case JVM_UPDATED:
                // updater is null only in headless mode, and there the result is always UPDATE_OK,
                // so this case never sees it null.
                if (updater != null) {
                    updater.updateStatus("Restarting, please wait...");
                }
                log.info("Restarting...");
                ui.setExitCode(UI.ExitCode.EXIT_RELAUNCH);
                ui.stop();
                break;

            case UPDATE_DO_NOTHING:
                // bundle update was not required nothing extra to do
                break;

            // These cases have no break: BUILDER_UPDATED_STARTREQUIRED and UPDATE_OK fall through
            // to default, so each logs its message and then the builder is started and the
            // application is marked running. UPDATE_DO_NOTHING neither starts the builder nor
            // stops the UI.
            case BUILDER_UPDATED_STARTREQUIRED:
                log.info("builder updated. Will start new builder bundle");

            case UPDATE_OK:
                log.info("normal start-up nothing changed...");

            default:
                log.info("running starter");
                new Starter(bundleContext).start();
                applicationContext.applicationRunning();
                break;
        }


    }

    /**
     * Stops the SWT UI only if an instance exists; a headless UI is left alone, and errors are
     * logged rather than thrown.
     */
    @Override
    public void stop() {
        try {
            if (SwtUI.getInstance() != null) {
                SwtUI.getInstance().stop();
            }
            log.info("stopping application");
        } catch (Exception e) {
            log.error("error stopping UI", e);
        }

    }

    /**
     * True only when -crawl appears as a whole element among the platform's command-line
     * arguments.
     */
    public static boolean isHeadless() {
        String[] args = Platform.getCommandLineArgs();

        if (args.length > 0 && Arrays.asList(args).contains("-crawl")) {
            return true;
        }
        return false;
    }
}
