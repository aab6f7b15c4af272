package io.pythagoras.common.aggregationqueue;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The service reads no settings yet.
 */
@ConfigurationProperties(prefix = "aggregationqueue")
public class AggregationQueueProperties {
}
