/*
 * Holds an object's key, ETag, version ID and sequencer, plus a boxed size that may be null.
 */
package io.pythagoras.common.s3eventqueue.classes;

public class S3NObject {
    public String key;
    public Long size;
    public String eTag;
    public String versionId;
    public String sequencer;
}
