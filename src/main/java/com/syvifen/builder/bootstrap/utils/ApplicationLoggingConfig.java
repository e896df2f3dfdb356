/*
 * Sets up Logback in code unless the logback.configurationFile property points to an external
 * file. configure() resets the context. Headless runs then send bare messages to stderr at ERROR
 * level; the desktop UI writes timestamped lines at INFO level to a rolling, zipped log file. Each
 * encoder and policy is started before the appender that uses it.
 */
package com.syvifen.builder.bootstrap.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLoggingConfig
{
    private static final Logger log = LoggerFactory.getLogger(ApplicationLoggingConfig.class);

    private static final String UI_LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %method - %msg%n";
    private static final String HEADLESS_LOG_PATTERN = "%msg%n";
    public static void configure(boolean headless)
    {
        // Leaves the file-based setup alone; nothing below runs.
        if(System.getProperty("logback.configurationFile")!=null){
            System.err.println("not setting up application logging due, to system property \"logback.configurationFile\" being specified");
            return;
        }

        LoggerContext loggingContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        StatusManager statusManager = loggingContext.getStatusManager();
        ch.qos.logback.classic.Logger rootLogger = loggingContext.getLogger(Logger.ROOT_LOGGER_NAME);
        // Reset removes existing appenders, so the root logger fetched above ends up with only the
        // appender added below; the logger object itself stays valid.
        loggingContext.reset();

        if(headless) {
            configureHeadlessLogging(loggingContext, statusManager, rootLogger);
        } else {
            configureUiLogging(loggingContext, statusManager, rootLogger);
        }

        // In headless mode this INFO line is filtered out by the ERROR root level.
        log.info("application logging configured");
    }

    private static void configureHeadlessLogging(LoggerContext loggingContext, StatusManager statusManager, ch.qos.logback.classic.Logger rootLogger) {
        if(statusManager!=null)
            statusManager.add(new InfoStatus("Setting up headless logging configuration.", loggingContext));

        ConsoleAppender<ILoggingEvent> ca = new ConsoleAppender<ILoggingEvent>();
        ca.setContext(loggingContext);
        ca.setName("console");
        // Each event is written to standard error as just its message and a newline.
        ca.setTarget("System.err");

        PatternLayoutEncoder pl = new PatternLayoutEncoder();
        pl.setContext(loggingContext);
        pl.setPattern(HEADLESS_LOG_PATTERN);
        pl.start();

        ca.setEncoder(pl);
        ca.start();

        rootLogger.addAppender(ca);
        // Only ERROR events reach the console; INFO and WARN are dropped.
        rootLogger.setLevel(Level.ERROR);

    }

    private static void configureUiLogging(LoggerContext loggingContext, StatusManager statusManager, ch.qos.logback.classic.Logger rootLogger) {
        if(statusManager!=null)
            statusManager.add(new InfoStatus("Setting up desktop browser application configuration.", loggingContext));

        RollingFileAppender<ILoggingEvent> rf = new RollingFileAppender<ILoggingEvent>();
        rf.setContext(loggingContext);
        // A relative name, so the file lands in the process's current working directory.
        rf.setFile("syvifen-browser.log");

        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(loggingContext);
        // The policy reads the active file name from its parent appender when it rolls.
        rollingPolicy.setParent(rf);
        // Archives are zipped as syvifen-browser.1.log.zip up to .3.log.zip, so at most three
        // archives plus the live file remain.
        rollingPolicy.setFileNamePattern("syvifen-browser.%i.log.zip");
        rollingPolicy.setMinIndex(1);
        rollingPolicy.setMaxIndex(3);
        rollingPolicy.start();

        // Once the live file passes 5 MB, a rollover drops the old .3 archive, shifts .2 to .3 and
        // .1 to .2, then zips the live file into .1.
        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>("5MB");
        triggeringPolicy.start();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggingContext);
        encoder.setPattern(UI_LOG_PATTERN);
        encoder.start();

        rf.setEncoder(encoder);
        rf.setRollingPolicy(rollingPolicy);
        rf.setTriggeringPolicy(triggeringPolicy);
        rf.start();

        rootLogger.addAppender(rf);
        // INFO and above is written; the DEBUG calls in the UI classes are dropped.
        rootLogger.setLevel(Level.INFO);

    }

}
