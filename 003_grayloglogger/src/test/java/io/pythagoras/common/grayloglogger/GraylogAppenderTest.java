/*
 * Plays the Graylog server with a UDP socket on a free loopback port, which is registered as
 * graylog.port before the context starts. The test logs through SLF4J and reads each datagram back
 * as gzip-compressed GELF JSON. It checks the level, the application name, a leading LogObject's
 * status code and exception, the remaining arguments serialized into _objects, and that the
 * exception also reaches the console.
 */
package io.pythagoras.common.grayloglogger;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.pythagoras.common.loggercommon.LogObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The value of spring.application.name is expected back in the _app_name field.
 */
@SpringBootTest(properties = { "spring.application.name=tested", "graylog.host=127.0.0.1" })
@ExtendWith(OutputCaptureExtension.class)
class GraylogAppenderTest {

    @SpringBootApplication(scanBasePackages = "io.pythagoras.common")
    static class App {
    }

    static DatagramSocket graylog;

    // Runs before the context is built, so the socket already exists and its port is known when
    // the appender's settings are bound; port 0 lets the system choose a free one.
    @DynamicPropertySource
    static void graylog(DynamicPropertyRegistry registry) throws IOException {
        graylog = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A five-second timeout makes receive throw SocketTimeoutException instead of hanging when
        // no matching message arrives.
        graylog.setSoTimeout(5000);
        registry.add("graylog.port", graylog::getLocalPort);
    }

    // Skips every datagram whose short_message differs, such as startup logging, and returns the
    // first match. It reads each message as a single unchunked datagram; the 65536-byte buffer
    // holds any UDP payload.
    static JsonObject receive(String shortMessage) throws IOException {
        JsonObject gelf;
        do {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            graylog.receive(packet);
            gelf = JsonParser.parseString(new String(new GZIPInputStream(
                    new ByteArrayInputStream(packet.getData(), 0, packet.getLength())).readAllBytes())).getAsJsonObject();
        } while (!gelf.get("short_message").getAsString().equals(shortMessage));
        return gelf;
    }

    @Test
    void sendsEveryEventAsGelfAndPrintsALogObjectsException(CapturedOutput output) throws IOException {
        Logger log = LoggerFactory.getLogger(getClass());
        LogObject logObject = new LogObject();
        logObject.statusCode = 422;
        logObject.exception = new IllegalStateException("broken");
        // An empty stack trace keeps the printed trace short, while _stackTrace still holds the
        // message "broken".
        logObject.exception.setStackTrace(new StackTraceElement[0]);
        log.error("failed", logObject, "extra");
        JsonObject gelf = receive("failed");
        // GELF uses syslog levels, in which 3 is error.
        assertEquals(3, gelf.get("level").getAsInt());
        assertEquals("tested", gelf.get("_app_name").getAsString());
        assertEquals(422, gelf.get("_statusCode").getAsInt());
        assertTrue(gelf.get("_stackTrace").getAsString().contains("broken"));
        // The LogObject itself stays out of _objects; only the argument after it appears, as a
        // JSON array string.
        assertEquals("[\"extra\"]", gelf.get("_objects").getAsString());
        assertTrue(output.getOut().contains("IllegalStateException: broken"));

        log.info("plain", "a", 1);
        // Without a LogObject, every argument goes into _objects, and the number 1 stays a JSON
        // number.
        assertEquals("[\"a\",1]", receive("plain").get("_objects").getAsString());
        // SLF4J takes a trailing Throwable as the event's exception, so its trace still reaches
        // _stackTrace.
        log.warn("thrown", "a", logObject.exception);
        assertTrue(receive("thrown").get("_stackTrace").getAsString().contains("broken"));
    }
}
