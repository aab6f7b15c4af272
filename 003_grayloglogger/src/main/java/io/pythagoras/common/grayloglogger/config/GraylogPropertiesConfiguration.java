/*
 * At Spring startup, rewires the root logback logger so console output passes through
 * ConsoleAppenderWrapper and every event also goes to GraylogAppender.
 */
package io.pythagoras.common.grayloglogger.config;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

import io.pythagoras.common.grayloglogger.ConsoleAppenderWrapper;
import io.pythagoras.common.grayloglogger.GraylogAppender;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(GraylogProperties.class)
public class GraylogPropertiesConfiguration {

    /**
     * Attaches both appenders to the root logger, the wrapper in place of CONSOLE.
     */
    @Autowired
    public void attachAppenders(GraylogAppender graylogAppender, ConsoleAppenderWrapper consoleAppenderWrapper) {
        // The cast holds only when logback is the SLF4J binding.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        // Relies on an appender named CONSOLE on the root logger; without it the wrapper gets
        // null.
        consoleAppenderWrapper.setConsoleAppender((ConsoleAppender<ILoggingEvent>) root.getAppender("CONSOLE"));
        consoleAppenderWrapper.setContext(context);
        consoleAppenderWrapper.start();
        // Detaching after wrapping keeps the original appender reachable only through the wrapper,
        // so each line prints once.
        root.detachAppender("CONSOLE");
        root.addAppender(consoleAppenderWrapper);
        graylogAppender.setContext(context);
        // start builds the transport from the already injected properties.
        graylogAppender.start();
        root.addAppender(graylogAppender);
    }
}
