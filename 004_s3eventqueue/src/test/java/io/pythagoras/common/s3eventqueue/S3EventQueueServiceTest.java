/*
 * Starts an in-process ElasticMQ SQS server on a free loopback port and creates a queue on it. The
 * queue URL and endpoint are registered as s3eventqueue properties before the context starts. The
 * App's processor records "bucket/key" for each record and throws for the key "refused". The test
 * sends a two-record message and an S3 test event and waits until both are deleted, then checks
 * that a message whose processing throws stays on the queue.
 */
package io.pythagoras.common.s3eventqueue;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.*;
import static software.amazon.awssdk.services.sqs.model.QueueAttributeName.*;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

/**
 * Only the region is fixed here; the queue URL and endpoint come from the dynamic property source.
 */
@SpringBootTest(properties = "s3eventqueue.region=us-east-1")
class S3EventQueueServiceTest {

    /**
     * A copy-on-write list, because the scheduler thread appends while the test thread reads.
     */
    static List<String> handled = new CopyOnWriteArrayList<>();
    static SqsClient sqs;
    static String queueUrl;

    @SpringBootApplication(scanBasePackages = "io.pythagoras.common")
    static class App {
        @Bean
        S3EventProcessorInterface processor() {
            return record -> {
                handled.add(record.s3.bucket.name + "/" + record.s3.object.key);
                if (record.s3.object.key.equals("refused")) {
                    throw new IllegalStateException();
                }
            };
        }
    }

    @DynamicPropertySource
    static void sqs(DynamicPropertyRegistry registry) {
        // withDynamicPort picks a free port, and waitUntilStarted makes sure the server accepts
        // requests before the queue is created.
        String endpoint = "http://127.0.0.1:" + SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start()
                .waitUntilStarted().localAddress().getPort();
        sqs = SqsClient.builder().region(Region.US_EAST_1).endpointOverride(URI.create(endpoint)).build();
        queueUrl = sqs.createQueue(r -> r.queueName("s3-events")).queueUrl();
        registry.add("s3eventqueue.queueUrl", () -> queueUrl);
        registry.add("s3eventqueue.endpoint", () -> endpoint);
    }

    static void send(String body) {
        sqs.sendMessage(r -> r.queueUrl(queueUrl).messageBody(body));
    }

    /**
     * Fills only the bucket name and the object key; every other Record field stays null after
     * Gson parses it.
     */
    static String record(String key) {
        return "{\"s3\":{\"bucket\":{\"name\":\"b\"},\"object\":{\"key\":\"" + key + "\"}}}";
    }

    /**
     * Adds visible and in-flight counts, so a message that has been received but not yet deleted
     * still counts; zero means every message was deleted.
     */
    static int messagesOnQueue() {
        Map<QueueAttributeName, String> counts = sqs.getQueueAttributes(r -> r.queueUrl(queueUrl).attributeNames(ALL)).attributes();
        return Integer.parseInt(counts.get(APPROXIMATE_NUMBER_OF_MESSAGES))
                + Integer.parseInt(counts.get(APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE));
    }

    @Test
    void handsOnEachRecordInOrderAndDeletesTheMessageOnlyAfterwards() {
        send("{\"Records\":[" + record("k1") + "," + record("k2") + "]}");
        // An S3 test event has no Records, so the service deletes it without calling the
        // processor.
        send("{\"Event\":\"s3:TestEvent\"}");
        await().until(() -> messagesOnQueue() == 0);
        assertEquals(List.of("b/k1", "b/k2"), handled);

        send("{\"Records\":[" + record("refused") + "]}");
        // A size of 3 shows the refused record was handed over. Its message was received but never
        // deleted, so it still counts as one.
        await().until(() -> handled.size() == 3);
        assertEquals(1, messagesOnQueue());
    }
}
