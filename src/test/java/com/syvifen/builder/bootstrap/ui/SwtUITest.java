/*
 * Runs SwtUI through one full cycle on a real SWT display. The test creates a main shell and
 * queues a task that injects an OpenDocument event and an Activate event, records whether the
 * shell is visible, and sets an exit code. Half a second later a helper thread calls
 * BootstrapApplication.stop, while the main thread sits in loopSWTDispatch. Once the loop returns,
 * the test checks that the opened path reached the events queue, that the shell was visible, that
 * the display was disposed and that the exit code survived the stop.
 */
package com.syvifen.builder.bootstrap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvifen.builder.bootstrap.BootstrapApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** How the builder bundle uses the UI: the display, the main shell, the event queue, the stop. */
public class SwtUITest {

    /**
     * Display.sendEvent is not public API, so it is looked up and made accessible by reflection;
     * invoking it notifies the display's listeners for that event type on the calling thread.
     */
    private static void send(Display display, int type, Event event) throws Exception {
        Method sendEvent = Display.class.getDeclaredMethod("sendEvent", int.class, Event.class);
        sendEvent.setAccessible(true);
        sendEvent.invoke(display, type, event);
    }

    /**
     * The timeout fails the test instead of hanging it if loopSWTDispatch never returns.
     */
    @Test(timeout = 10000)
    public void builderUsesTheDisplayUntilTheFrameworkStopsTheApplication() throws Exception {
        final SwtUI ui = SwtUI.run();
        final Display display = ui.getDisplay();
        final Shell mainShell = new Shell(display);
        ui.setMainShell(mainShell);
        // A list is used because the anonymous Runnable cannot assign a local variable; it carries
        // the visibility from the UI thread to the assertions after the loop.
        final List<Boolean> visible = new ArrayList<Boolean>();
        // asyncExec defers this block until loopSWTDispatch is dispatching on this thread, so the
        // events arrive while the loop is running.
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    Event open = new Event();
                    open.text = "/tmp/page.html";
                    send(display, SWT.OpenDocument, open);
                    send(display, SWT.Activate, new Event());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Visibility must be read here, because by the time the loop returns the display
                // is disposed and a disposed widget cannot be queried.
                visible.add(mainShell.isVisible());
                ui.setExitCode(UI.ExitCode.EXIT_RELAUNCH);
                // The stop runs on another thread after a delay so that this UI task can return
                // and the loop can keep dispatching until the stop ends it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                        new BootstrapApplication().stop();
                    }
                }).start();
            }
        });

        ui.loopSWTDispatch();

        assertEquals("/tmp/page.html", ui.getEventsQueue().poll().text);
        assertEquals(true, visible.get(0));
        assertTrue(display.isDisposed());
        assertEquals(UI.ExitCode.EXIT_RELAUNCH, ui.getExitCode());
        ui.block(); // stop() released it too
    }
}
