/*
 * Holds a principal ID string, which S3NBucket uses for the bucket owner.
 */
package io.pythagoras.common.s3eventqueue.classes;

public class UserIdentity {
    public String principalId;
}
