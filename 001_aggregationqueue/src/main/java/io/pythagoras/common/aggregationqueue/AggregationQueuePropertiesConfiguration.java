/*
 * Enables Spring binding of external settings onto AggregationQueueProperties and registers it as
 * a bean.
 */
package io.pythagoras.common.aggregationqueue;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The class body is empty because the annotations do all the work.
 */
@Configuration
@EnableConfigurationProperties(AggregationQueueProperties.class)
public class AggregationQueuePropertiesConfiguration {

}
