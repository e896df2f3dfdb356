/*
 * Contract for a UI: record an exit code, and wait in block() until stop() ends the UI.
 */
package com.syvifen.builder.bootstrap.ui;

public interface UI
{
    public static enum ExitCode {
        EXIT_NORMAL,
        EXIT_RESTART,
        EXIT_ERROR,
        EXIT_RELAUNCH;
    }

    void setExitCode(ExitCode exitCode);

    ExitCode getExitCode();

    void block() throws InterruptedException;

    void stop();
}
