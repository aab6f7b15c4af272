/*
 * Declares the callback that receives one event Record per handleEvent call.
 */
package io.pythagoras.common.s3eventqueue;

import io.pythagoras.common.s3eventqueue.classes.Record;

public interface S3EventProcessorInterface {

    public void handleEvent(Record record);

}
