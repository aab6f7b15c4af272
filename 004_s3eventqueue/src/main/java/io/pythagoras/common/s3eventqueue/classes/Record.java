package io.pythagoras.common.s3eventqueue.classes;

/**
 * One record of an S3 event notification.
 */
public class Record {
    /**
     * Gson fills fields by JSON key name; absent keys stay null.
     */
    public String eventVersion;
    public String eventSource;
    public String awsRegion;
    public String eventTime;
    public String eventName;
    public UserIdentity userIdentity;
    public RequestParameters requestParameters;
    public S3NS3 s3;
}
