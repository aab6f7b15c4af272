/*
 * Acts as the S3 event processor for the polling service. Each record becomes a task in the queue
 * named after its bucket, with the object key as payload. A record whose object size is 0 is not
 * queued; it is logged as an error with a LogObject carrying status 422 and an HTTPException. Once
 * a second, work claims tasks from all queues until none remain, logging and completing each one.
 */
package io.pythagoras.common.example;

import io.pythagoras.common.aggregationqueue.AggregationQueueService;
import io.pythagoras.common.aggregationqueue.Task;
import io.pythagoras.common.errorhandling.exceptions.HTTPException;
import io.pythagoras.common.loggercommon.LogObject;
import io.pythagoras.common.s3eventqueue.S3EventProcessorInterface;
import io.pythagoras.common.s3eventqueue.classes.Record;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Queues a task for each S3 object, and completes them.
 */
@SpringBootApplication(scanBasePackages = "io.pythagoras.common")
public class ExampleApplication implements S3EventProcessorInterface {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    private AggregationQueueService queueService;

    @Autowired
    public void setQueueService(AggregationQueueService queueService) {
        this.queueService = queueService;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void handleEvent(Record record) {
        String bucket = record.s3.bucket.name;
        String key = record.s3.object.key;
        // Only a size equal to Long 0 counts as empty; any other value, null included, is queued.
        if (Long.valueOf(0).equals(record.s3.object.size)) {
            LogObject logObject = new LogObject();
            logObject.statusCode = 422;
            logObject.exception = new HTTPException("Empty object " + bucket + "/" + key, 422);
            // The LogObject gives the Graylog appender the status and exception, and bucket and
            // key follow it as extra objects; the message has no placeholders for them.
            log.error("Empty object not queued", logObject, bucket, key);
        } else {
            // The id in the log is the one the database generated for the new row.
            log.info("Queued task " + queueService.addTask(bucket, key).id + ": " + bucket + "/" + key);
        }
    }

    @Scheduled(fixedDelay = 1000)
    public void work() {
        Task task;
        // The no-argument claimNext takes the lowest-id unclaimed task of any queue, and the loop
        // drains them until it returns null.
        while ((task = queueService.claimNext()) != null) {
            // Passes an empty LogObject, with status 0 and no exception, and then the task as an
            // extra object.
            log.info("Completing task " + task.id + ": " + task.queueName + "/" + task.payload, new LogObject(), task);
            queueService.complete(task);
        }
    }
}
