// Stand-in for the bundle com.syvifen.builder, the real program; see the class comment.
package com.syvifen.builder;

import com.syvifen.builder.bootstrap.ui.HeadlessUI;
import com.syvifen.builder.bootstrap.ui.SwtUI;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the bundle com.syvifen.builder, the real program that the bootstrap starts, which is
 * not part of this project. Headless, it prints one line and stops HeadlessUI; otherwise it opens
 * one window as SwtUI's main shell and stops SwtUI when that window closes.
 */
public class Activator implements BundleActivator {

    public void start(BundleContext context) {
        if (HeadlessUI.getInstance() != null) {
            System.err.println("builder started headless");
            HeadlessUI.getInstance().stop();
            return;
        }
        final SwtUI ui = SwtUI.getInstance();
        ui.getDisplay().asyncExec(new Runnable() {
            public void run() {
                Shell shell = SWTUtils.newIOShell("Builder", SWT.SHELL_TRIM);
                shell.setSize(400, 300);
                shell.addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        ui.stop();
                    }
                });
                ui.setMainShell(shell);
                shell.open();
            }
        });
    }

    public void stop(BundleContext context) {
    }
}
