/*
 * Polls an SQS queue, waiting one second after each poll ends before the next, and takes up to 10
 * messages per receive. Gson parses each body's Records array into S3 notification records, which
 * go to the injected processor in order before the message is deleted. If handleEvent throws, the
 * loop ends before deleteMessage, so the message stays on the queue and SQS delivers it again
 * after its visibility timeout. Spring calls both setters before scheduling starts, and poll
 * depends on the client and URL they set.
 */
package io.pythagoras.common.s3eventqueue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import io.pythagoras.common.s3eventqueue.classes.Record;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.SystemPropertyCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.Message;

/**
 * Polls the queue, hands each record to the processor, then deletes the message.
 */
@Service
public class S3EventQueueService {

    private S3EventProcessorInterface processor;
    private String queueUrl;
    private SqsClient sqsClient;
    private Gson gson = new Gson();

    @Autowired
    public void setProcessor(S3EventProcessorInterface processor) {
        this.processor = processor;
    }

    @Autowired
    public void setProperties(S3EventQueueProperties props) {
        queueUrl = props.queueUrl();
        // The client uses the configured region and endpoint, and reads credentials from the
        // aws.accessKeyId and aws.secretAccessKey Java system properties.
        sqsClient = SqsClient.builder()
                .region(Region.of(props.region()))
                .endpointOverride(URI.create(props.endpoint()))
                .credentialsProvider(SystemPropertyCredentialsProvider.create())
                .build();
    }

    @Scheduled(fixedDelay = 1000)
    public void poll() {
        // Ten is the most messages SQS returns from one receive call.
        for (Message message : sqsClient.receiveMessage(r -> r.queueUrl(queueUrl).maxNumberOfMessages(10)).messages()) {
            Record[] records = gson.fromJson(JsonParser.parseString(message.body()).getAsJsonObject().get("Records"), Record[].class);
            // null for S3's s3:TestEvent, which carries no Records
            if (records != null) {
                for (Record record : records) {
                    processor.handleEvent(record);
                }
            }
            // Deletion comes only after every record of the message has been handled, so a message
            // whose processing throws is never deleted here.
            sqsClient.deleteMessage(r -> r.queueUrl(queueUrl).receiptHandle(message.receiptHandle()));
        }
    }
}
