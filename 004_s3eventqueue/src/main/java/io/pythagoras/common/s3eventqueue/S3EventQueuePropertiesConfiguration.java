package io.pythagoras.common.s3eventqueue;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Registers S3EventQueueProperties, and enables the scheduling that polls the queue.
 */
@Configuration
@EnableScheduling
@EnableConfigurationProperties(S3EventQueueProperties.class)
public class S3EventQueuePropertiesConfiguration {
}
