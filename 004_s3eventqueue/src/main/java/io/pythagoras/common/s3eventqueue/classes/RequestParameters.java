/*
 * Holds a request's source IP address as one public string field.
 */
package io.pythagoras.common.s3eventqueue.classes;

public class RequestParameters {
    public String sourceIPAddress;
}
