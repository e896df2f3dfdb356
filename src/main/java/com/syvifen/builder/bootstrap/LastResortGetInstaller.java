/*
 * Decides from per-OS framework properties whether to offer the user a new installer, and shows
 * that offer. Property names are the lower-cased OS name plus a suffix, so on Linux they are
 * "linux-download-page" and "linux-last-resort-check". performLastResort asks the user on the SWT
 * display thread. Accepting opens the download page and stops the UI with a normal exit; any other
 * answer closes the dialog and starts the builder bundle as usual.
 */
package com.syvifen.builder.bootstrap;

import com.syvifen.builder.bootstrap.ui.SwtUI;
import com.syvifen.builder.bootstrap.ui.UI;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastResortGetInstaller {

    private static final Logger log = LoggerFactory.getLogger(LastResortGetInstaller.class);
    private static final String PROPERTY_DOWNLOAD_LINK_SUFFIX = "-download-page";
    private static final String PROPERTY_INSTALLER_LINK_CHECK_SUFFIX = "-last-resort-check";

    /**
     * Both properties must be set. Only a check value of "true", in any case, returns true, so
     * "TRUE" counts, while "yes" or a missing download link gives false.
     */
    protected static boolean lastResortRequired(BundleContext bundleContext){
        Constants.OS os = SWTUtils.getOs();
        String downloadLink = bundleContext.getProperty(os.toString().toLowerCase() + PROPERTY_DOWNLOAD_LINK_SUFFIX);
        String lastResortCheck = bundleContext.getProperty(os.toString().toLowerCase() + PROPERTY_INSTALLER_LINK_CHECK_SUFFIX );

        if(downloadLink == null || lastResortCheck == null){
            // default if we have no information on what the user should do, continue
            return false;
        }


        if(lastResortCheck.equalsIgnoreCase("true")) {
            // a true check means the user should go and download the new installer
            return true;
        }

        return false;
    }

    /**
     * Needs the SwtUI instance to exist, because its display is used with no null check. syncExec
     * blocks the caller until the dialog has been answered.
     */
    protected static void performLastResort(final BundleContext bundleContext){
        Constants.OS os = SWTUtils.getOs();

        final String downloadLink = bundleContext.getProperty(os.toString().toLowerCase() + PROPERTY_DOWNLOAD_LINK_SUFFIX);
        Display display = SwtUI.getInstance().getDisplay();



        display.syncExec(new Runnable() {
            @Override
            public void run() {
                final Starter starter = new Starter(bundleContext);
                Shell shell = SWTUtils.newIOShell("New Version!", SWT.APPLICATION_MODAL);
                MessageBox messageBox = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_WARNING | SWT.ICON_INFORMATION);
                messageBox.setMessage("There is a major new version of the browser, would you like to open the download page?");
                messageBox.setText(Constants.APP_NAME + " - New Version!");
                int buttonID = messageBox.open();
                // The default branch comes first but still covers every result other than SWT.YES,
                // such as SWT.NO.
                switch (buttonID) {
                    default:
                        shell.dispose();
                        log.info("starting the browser, as normal", downloadLink);

                        starter.start();
                        break;

                    case SWT.YES:
                        Program.launch(downloadLink);
                        log.info("opened download link({}) in system browser", downloadLink);
                        shell.dispose();
                        // The exit code is set before stop, so BootstrapApplication.start reads
                        // EXIT_NORMAL once the dispatch loop ends.
                        SwtUI.getInstance().setExitCode(UI.ExitCode.EXIT_NORMAL);
                        SwtUI.getInstance().stop();
                        break;
                }
            }
        });
    }
}
