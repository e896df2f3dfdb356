/*
 * Creates the one SWT Display and drives its event loop. run() builds the Display once and queues
 * setup on it that names its thread and registers listeners. The thread that created the Display
 * must then call loopSWTDispatch(), which pumps events until stop() is called from any thread.
 * OpenDocument events go to other code through the queue from getEventsQueue(), and Activate or
 * Selection events raise the active shell or else the main shell.
 */
package com.syvifen.builder.bootstrap.ui;

import com.syvifen.builder.bootstrap.Constants;
import com.syvifen.builder.bootstrap.utils.FileUtils;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwtUI extends AbstractUI
{
    private static final Logger log = LoggerFactory.getLogger(SwtUI.class);
    private static final Object LOCK = new Object[0];
    private static SwtUI instance;

    // Display's private async message pump, invoked on every pass of the dispatch loop
    private static final Method runAsyncMessages = getRunAsyncMessagesMethod();
    private Display display;
    private final BlockingQueue<Event> eventsQueue = new LinkedBlockingQueue<Event>();
    private Shell mainShell;
    /**
     * Volatile because stop() writes it from another thread while the dispatch loop reads it on
     * the SWT thread.
     */
    private volatile boolean stopped;

    public static SwtUI run() {
        synchronized (LOCK) {
            if (instance == null) {
                // Saved so the finally block restores it even when the constructor throws, e.g.
                // UnsatisfiedLinkError if the native libraries cannot load.
                String home = System.getProperty("user.home");
                try {
                    System.setProperty("user.home", FileUtils.getUserStorageDirectory().getAbsolutePath());
                    log.debug("Set user.home to {} for SWT dlls to be unpacked", System.getProperty("user.home"));
                    instance = new SwtUI();
                }
                finally {
                    System.setProperty("user.home", home);
                    log.debug("Set user.home back to {}", System.getProperty("user.home"));
                }
            }
            return instance;
        }
    }

    /**
     * Looked up once at class load; any failure is rethrown unchecked and makes loading SwtUI
     * itself fail.
     */
    private static Method getRunAsyncMessagesMethod()
    {
        try {
            final Method m = Display.class.getDeclaredMethod("runAsyncMessages", Boolean.TYPE);
            m.setAccessible(true);
            return m;
        }
        catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private SwtUI()
    {
        instance = this;

        log.info("Creating the display");

        Display.setAppName(Constants.APP_NAME);
        try
        {
            // Creates the Display on the calling thread, which then owns it and must be the one to
            // run loopSWTDispatch().
            display = Display.getDefault();
        } catch (UnsatisfiedLinkError ue)
        {
            log.error("Error", ue);
            // Clears the instance set above, so getInstance() returns null and a later run() can
            // try again.
            instance = null;
            throw ue;
        }

        // The runnable only runs once the loop dispatches async messages, so the listeners exist
        // from the first loop pass, not when run() returns.
        display.asyncExec(new Runnable() {

            public void run()
            {
                Thread.currentThread().setName("SWT Thread");
                display.addListener(SWT.OpenDocument, new Listener()
                {
                    @Override
                    public void handleEvent(Event event)
                    {
                        // Never blocks, since the queue is unbounded; consumers take events
                        // through getEventsQueue().
                        eventsQueue.add(event);
                    }
                });


                // Brings the active shell, or else the main shell, to the front
                Listener showMainWindow = new Listener()
                {
                    @Override
                    public void handleEvent(Event event)
                    {
                        // Requires setMainShell() to have been called before an event arrives
                        // while no shell is active, as mainShell is otherwise null.
                        Shell activeShell = display.getActiveShell();
                        if (activeShell != null)
                        {
                            activeShell.setVisible(true);
                            activeShell.forceActive();
                        }
                        else
                        {
                            mainShell.setVisible(true);
                            mainShell.forceActive();
                        }
                    }
                };
                display.addListener(SWT.Activate, showMainWindow);
                display.addListener(SWT.Selection, showMainWindow);
            }
        });

    }

    @Override
    public void stop()
    {
        log.info("Stopping the event loop");
        // Set first, so a loop woken below sees the flag and leaves its inner loop.
        stopped = true;
        synchronized (this)
        {
            notifyAll();
        }
        // releases every thread waiting in block()
        latch.countDown();
        // the dispatch loop may be asleep until the next event
        if (!display.isDisposed())
        {
            display.wake();
        }
    }

    public void loopSWTDispatch()
    {
        log.info("Starting the event loop dispatch");

        try
        {
            // Restarts dispatching after a logged exception, until stop() or disposal ends it.
            while (!stopped && !display.isDisposed())
            {
                try
                {
                    while (!stopped)
                    {
                        // Called before every readAndDispatch(); reflection failures arrive as
                        // exceptions caught below.
                        runAsyncMessages.invoke(display, true);
                        if (!display.readAndDispatch())
                        {
                            display.sleep();
                        }
                    }
                    if (!stopped)
                    {
                        display.sleep();
                    }
                }
                catch (SWTError e)
                {
                    log.warn("SWT ERROR", e);
                }
                catch (SWTException e)
                {
                    log.warn("SWT ERROR", e);
                }
                catch (Exception e)
                {
                    log.warn("ERROR", e);
                }
            }
            // Disposal happens here, on the owning thread, once the loop has ended.
            if (!display.isDisposed())
            {
                display.dispose();
            }

        }
        finally
        {
            log.debug("swt loop finished...");
        }
    }

    public static SwtUI getInstance() {
        return instance;
    }

    public Display getDisplay()
    {
        return display;
    }

    public BlockingQueue<Event> getEventsQueue()
    {
        return eventsQueue;
    }

    public Shell getMainShell()
    {
        return mainShell;
    }

    public void setMainShell(Shell mainShell)
    {
        this.mainShell = mainShell;
    }

    /**
     * Throws any Throwable without declaring it, because T is inferred as an unchecked type at the
     * call site; the return type only lets callers write throw sneakyThrow(t), and it never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T
    {
        throw (T) t;
    }
}
