package io.pythagoras.common.grayloglogger.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Registers GraylogProperties as a bound configuration-properties bean so the appender can be
 * given its host and port.
 */
@Configuration
@EnableConfigurationProperties(GraylogProperties.class)
public class GraylogPropertiesConfiguration {
}
