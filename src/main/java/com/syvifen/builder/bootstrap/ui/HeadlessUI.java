/*
 * A UI with no window, kept as a lazily made singleton; stop() only releases threads parked in
 * block(), and getInstance() returns null until run() has been called.
 */
package com.syvifen.builder.bootstrap.ui;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeadlessUI extends AbstractUI
{
    private static final Logger log = LoggerFactory.getLogger(HeadlessUI.class);
    private static final Object LOCK = new Object[0];
    private static HeadlessUI instance;

    public static HeadlessUI run() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new HeadlessUI();
            }
            return instance;
        }
    }

    private HeadlessUI() {
        instance = this;
    }

    @Override
    public void stop()
    {
        log.info("Stopping the event loop");
        // Repeated calls do nothing more, since the latch stays at zero.
        latch.countDown();
    }

    public static HeadlessUI getInstance() {
        return instance;
    }
}
