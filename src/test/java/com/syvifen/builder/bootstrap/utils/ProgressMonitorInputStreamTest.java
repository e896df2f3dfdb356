/*
 * Wraps a 100001-byte stream in ProgressMonitorInputStream and records every value passed to
 * setProgress. It checks that the monitor receives the running total of bytes read, not the size
 * of each read.
 */
package com.syvifen.builder.bootstrap.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProgressMonitorInputStreamTest {

    @Test
    public void reportsTheRunningCountOfBytesRead() throws IOException {
        final List<Integer> progress = new ArrayList<Integer>();
        ProgressMonitorInputStream in = new ProgressMonitorInputStream(new ProgressMonitorInputStream.ProgressMonitor() {
            @Override
            public void setProgress(int bytesRead) {
                progress.add(bytesRead);
            }
        }, new ByteArrayInputStream(new byte[100001]));

        in.read();
        FileUtils.copy(in, new ByteArrayOutputStream());

        // The totals step by 1 from read(), then by 65536 (1 to 65537), then by 34464 (to 100001).
        // Nothing is reported at end of stream.
        assertEquals(Arrays.asList(1, 65537, 100001), progress);
    }
}
