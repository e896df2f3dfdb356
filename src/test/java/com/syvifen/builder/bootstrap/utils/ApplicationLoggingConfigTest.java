/*
 * Redirects System.err to a buffer, configures logging in headless mode, and logs one info message
 * and one error message. It then checks that only the error text reaches stderr, as a bare line
 * with nothing around it.
 */
package com.syvifen.builder.bootstrap.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLoggingConfigTest {

    @Test
    public void headlessLogsOnlyErrorsAsBareMessagesToStderr() {
        PrintStream stderr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each written line land in the buffer without an explicit flush.
        System.setErr(new PrintStream(captured, true));
        try {
            ApplicationLoggingConfig.configure(true);
            Logger log = LoggerFactory.getLogger(ApplicationLoggingConfigTest.class);
            log.info("not shown");
            log.error("shown");
        } finally {
            // Restoring stderr in finally keeps later tests from writing into the buffer if
            // logging throws.
            System.setErr(stderr);
        }
        assertEquals("shown" + System.lineSeparator(), captured.toString());
    }
}
