/*
 * Forwards logging events to a console appender, first attaching the exception carried by a
 * leading LogObject argument as the event's throwable, so console output prints its stack trace.
 * setConsoleAppender must be called before the first event arrives.
 */
package io.pythagoras.common.grayloglogger;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;

import io.pythagoras.common.loggercommon.LogObject;

import org.springframework.stereotype.Service;

/**
 * Appender wrapper.  Attaches the exception of a leading LogObject argument to the event before
 * passing it on to the console appender
 */
@Service
public class ConsoleAppenderWrapper extends AppenderBase<ILoggingEvent> {

    private ConsoleAppender<ILoggingEvent> consoleAppender;

    public void setConsoleAppender( ConsoleAppender<ILoggingEvent> consoleAppender ) {
        this.consoleAppender = consoleAppender;
    }

    @Override
    protected void append( ILoggingEvent iLoggingEvent ) {
        // The cast to LoggingEvent is needed to set the throwable proxy; events of other
        // ILoggingEvent types are not forwarded at all.
        if ( iLoggingEvent instanceof LoggingEvent ) {
            Object[] args = iLoggingEvent.getArgumentArray();
            if ( args != null && args.length > 0 ) {
                Object obj = args[ 0 ];
                if ( obj instanceof LogObject && ((LogObject) obj).exception != null ) {
                    ((LoggingEvent) iLoggingEvent).setThrowableProxy(
                            new ThrowableProxy( ((LogObject) obj).exception ) );
                }
            }
            // Runs for every LoggingEvent, with or without a LogObject argument.
            consoleAppender.doAppend( iLoggingEvent );
        }
    }
}
