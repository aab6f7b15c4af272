/*
 * Sends each logback event to a Graylog server as a GELF message over UDP. start builds the
 * transport from the injected GraylogProperties, so setProperties must run first; append turns the
 * event into a message via makeMessage and queues it without blocking. A LogObject as first
 * argument contributes a status code, its exception's cause chain as JSON, and the remaining
 * arguments as JSON; otherwise all arguments become one JSON field. Cause chains from either a
 * Throwable or a logback throwable proxy are flattened into lists of CauseEncapsulation.
 */
package io.pythagoras.common.grayloglogger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.CoreConstants;

import com.google.gson.Gson;

import io.pythagoras.common.grayloglogger.config.GraylogProperties;
import io.pythagoras.common.loggercommon.LogObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.graylog2.gelfclient.GelfConfiguration;
import org.graylog2.gelfclient.GelfMessage;
import org.graylog2.gelfclient.GelfMessageBuilder;
import org.graylog2.gelfclient.GelfMessageLevel;
import org.graylog2.gelfclient.GelfTransports;
import org.graylog2.gelfclient.transport.GelfTransport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Logback appender for graylog.  This processes the msg as a gelf object to graylog
 */
@Service
public class GraylogAppender extends AppenderBase<ILoggingEvent> {

    /**
     * Created in configure during start; append and stop depend on it, so neither may run before
     * start.
     */
    private GelfTransport transport;

    private GraylogProperties properties;
    private String appName;

    //Random id identifying this running instance
    private String instanceId = UUID.randomUUID().toString();

    @Autowired
    public void setProperties(GraylogProperties props) {
        properties = props;
    }

    /**
     * Falls back to NAME_NOT_FOUND when spring.application.name is unset.
     */
    @Value("${spring.application.name:NAME_NOT_FOUND}")
    public void setAppName(String name) {
        appName = name;
    }

    @Override
    public void start() {
        // The transport is built before super.start marks the appender started, since AppenderBase
        // only calls append once started.
        configure();
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        transport.stop();
    }

    @Override
    protected void append(ILoggingEvent eventObject) {
        // trySend returns false instead of blocking when the 512-entry queue is full; the event is
        // then dropped after the console notice.
        if (!transport.trySend(makeMessage(eventObject))) {
            System.out.println("ERROR: Graylog buffer full.");
        }
    }

    GelfMessage makeMessage (ILoggingEvent eventObject) {
        Gson gson = new Gson();

        // The host field comes from the logback context's HOSTNAME property, so the context must
        // be set before events arrive.
        GelfMessageBuilder message = new GelfMessageBuilder(eventObject.getFormattedMessage(), getContext().getProperty(CoreConstants.HOSTNAME_KEY));
        message.level(convertLevels(eventObject.getLevel())).
                              additionalField("app_name", appName).
                              additionalField("timestamp", eventObject.getTimeStamp()).
                              additionalField("class", eventObject.getLoggerName()).
                              additionalField("thread_name", eventObject.getThreadName()).
                              additionalField("instance_id", instanceId);

        Object[] args = eventObject.getArgumentArray();
        if (args != null && args.length > 0) {
            Object obj = args[0];
            if (obj instanceof LogObject) {
                LogObject lobj = (LogObject) obj;
                message.additionalField("statusCode", lobj.statusCode);
                if (null != lobj.exception) {
                    message.additionalField("stackTrace", gson.toJson(getCauses(lobj.exception)));
                }
                // Example: args [logObject, a, b] gives objects = JSON of [a, b]; with only the
                // LogObject, no objects field is added.
                if (args.length > 1) {
                    message.additionalField("objects", gson.toJson(Arrays.copyOfRange(args, 1, args.length)));
                }
            } else {
                //take this in as a json blob
                message.additionalField("objects", gson.toJson(args));
            }
        }
        // Written after any LogObject trace, so when both exist this call supplies the stackTrace
        // field last.
        if (eventObject.getThrowableProxy() != null) {
            message.additionalField("stackTrace", gson.toJson(getCauses(eventObject.getThrowableProxy())));
        }
        return message.build();
    }

    private void configure() {
        // Only UDP is used; queueSize bounds the pending messages that trySend can fill.
        GelfConfiguration config = new GelfConfiguration(new InetSocketAddress(properties.getHost(), properties.getPort()))
                .transport(GelfTransports.UDP)
                .queueSize(512)
                .connectTimeout(5000)
                .reconnectDelay(1000)
                .tcpNoDelay(true)
                .sendBufferSize(32768);

        transport = GelfTransports.create(config);
    }

    private GelfMessageLevel convertLevels(Level inLevel) {
        // Example: WARN maps to WARNING; ALL, TRACE and OFF all become DEBUG; any other level
        // integer falls through to the exception.
        switch (inLevel.toInt()) {
            case Level.ERROR_INT:
                return GelfMessageLevel.ERROR;
            case Level.WARN_INT:
                return GelfMessageLevel.WARNING;
            case Level.INFO_INT:
                return GelfMessageLevel.INFO;
            case Level.DEBUG_INT:
                return GelfMessageLevel.DEBUG;
            case Level.ALL_INT:
                return GelfMessageLevel.DEBUG;
            case Level.TRACE_INT:
                return GelfMessageLevel.DEBUG;
            case Level.OFF_INT:
                return GelfMessageLevel.DEBUG;
        }

        throw new RuntimeException("Unable to convert Log Level");
    }

    /**
     * Serialized by Gson into objects with trace and message fields.
     */
    class CauseEncapsulation {
        Object[] trace;
        String message = "";

        public CauseEncapsulation(Object[] trace, String message) {
            this.trace = trace;
            this.message = message;
        }
    }

    /**
     * Walks getCause until null, outermost first: an exception A caused by B yields [A, B].
     */
    List<CauseEncapsulation> getCauses(Throwable e) {
        List<CauseEncapsulation> list = new ArrayList<>();
        list.add(new CauseEncapsulation(e.getStackTrace(), e.getMessage()));
        Throwable cause = e.getCause();
        while (null != cause) {
            list.add(new CauseEncapsulation(cause.getStackTrace(), cause.getMessage()));
            cause = cause.getCause();
        }
        return list;
    }
    /**
     * Same walk over logback's proxy chain, using its stack trace element proxies as the trace.
     */
    List<CauseEncapsulation> getCauses(IThrowableProxy e) {
        List<CauseEncapsulation> list = new ArrayList<>();
        list.add(new CauseEncapsulation(e.getStackTraceElementProxyArray(), e.getMessage()));
        IThrowableProxy cause = e.getCause();
        while (null != cause) {
            list.add(new CauseEncapsulation(cause.getStackTraceElementProxyArray(), cause.getMessage()));
            cause = cause.getCause();
        }
        return list;
    }
}
