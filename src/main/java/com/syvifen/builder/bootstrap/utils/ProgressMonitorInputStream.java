/*
 * Passes reads through unchanged and, after each read that returns data, tells the monitor the
 * total number of bytes read so far. A single-byte read counts 1 and a buffer read counts what it
 * returned, so the monitor sees a running total, not per-call amounts.
 */
package com.syvifen.builder.bootstrap.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports the running count of bytes read through it to a ProgressMonitor.
 */
public class ProgressMonitorInputStream extends FilterInputStream
{
    public interface ProgressMonitor
    {
        void setProgress(int bytesRead);
    }

    private final ProgressMonitor monitor;
    private int bytesRead;

    public ProgressMonitorInputStream(ProgressMonitor monitor, InputStream in)
    {
        super(in);
        this.monitor = monitor;
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        if (b != -1)
        {
            monitor.setProgress(++bytesRead);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        // End of stream (-1) and zero-length reads leave the count and the monitor untouched, so
        // the monitor is only called when the total grows.
        int n = super.read(buffer, offset, length);
        if (n > 0)
        {
            bytesRead += n;
            monitor.setProgress(bytesRead);
        }
        return n;
    }
}
