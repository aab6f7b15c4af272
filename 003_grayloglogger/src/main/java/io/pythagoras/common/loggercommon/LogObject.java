package io.pythagoras.common.loggercommon;

/**
 * A leading log argument carrying a status code and an exception.
 */
public class LogObject {
    /**
     * Sent to Graylog as _statusCode.
     */
    public int statusCode;
    /**
     * Sent as _stackTrace and printed to the console.
     */
    public Throwable exception;
}
