/*
 * Groups a bucket's name, ARN and owner UserIdentity as public fields.
 */
package io.pythagoras.common.s3eventqueue.classes;

public class S3NBucket {
    public String name;
    public UserIdentity ownerIdentity;
    public String arn;
}
