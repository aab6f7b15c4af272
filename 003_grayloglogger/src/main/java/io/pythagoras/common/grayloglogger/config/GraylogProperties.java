/*
 * Binds graylog.host and graylog.port into a record whose bean-style getters return the same
 * values as host() and port().
 */
package io.pythagoras.common.grayloglogger.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The Graylog server's GELF UDP input.
 */
@ConfigurationProperties(prefix = "graylog")
public record GraylogProperties(String host, int port) {

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
