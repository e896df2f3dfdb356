/*
 * Shared base for the UI classes: it holds the exit code and a one-shot latch that block() waits
 * on until a subclass's stop() counts it down.
 */
package com.syvifen.builder.bootstrap.ui;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUI implements UI
{
    private static final Logger log = LoggerFactory.getLogger(AbstractUI.class);
    private ExitCode exitCode = ExitCode.EXIT_NORMAL;
    /**
     * The count is one, so after the first countDown every later block() returns at once.
     */
    protected CountDownLatch latch = new CountDownLatch(1);

    @Override
    public void block() throws InterruptedException
    {
        log.debug("Blocking UI");
        latch.await();
        log.debug("Block stopped UI");
    }

    @Override
    public ExitCode getExitCode()
    {
        return exitCode;
    }

    @Override
    public void setExitCode(ExitCode exitCode)
    {
        this.exitCode = exitCode;
    }
}
