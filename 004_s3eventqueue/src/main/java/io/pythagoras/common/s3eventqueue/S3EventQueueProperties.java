package io.pythagoras.common.s3eventqueue;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The SQS queue that S3 notifies, its region and endpoint.
 */
@ConfigurationProperties(prefix = "s3eventqueue")
public record S3EventQueueProperties(String queueUrl, String region, String endpoint) {
}
