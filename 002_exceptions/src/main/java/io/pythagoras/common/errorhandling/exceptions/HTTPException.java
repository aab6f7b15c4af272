/*
 * Exception carrying an HTTP error status; each constructor passes its integer code through
 * setStatusCode, which turns it into Spring's HttpStatus and accepts only client or server errors,
 * so the getters always read a validated status.
 */
package io.pythagoras.common.errorhandling.exceptions;

import java.util.HashMap;

import org.springframework.http.HttpStatus;

public class HTTPException extends BaseException
{
    private HttpStatus statusCode;

    private static HashMap<Integer, String> statusCodeMap = new HashMap<>();

    public HTTPException(String message, int statusCode)
    {
        super(message);
        setStatusCode(statusCode);
    }

    public HTTPException(String message, Throwable cause, int statusCode)
    {
        super(message, cause);
        setStatusCode(statusCode);
    }

    public HTTPException(Throwable cause, int statusCode)
    {
        super(cause);
        setStatusCode(statusCode);
    }

    public HTTPException(int statusCode)
    {
        setStatusCode(statusCode);
    }

    public int getStatusCode()
    {
        return statusCode.value();
    }

    public String getStatusMessage()
    {
        return statusCode.toString();
    }

    private void setStatusCode(int code) throws IllegalArgumentException
    {
        // HttpStatus.valueOf also throws IllegalArgumentException for a code with no matching
        // constant, such as 999.
        HttpStatus status = HttpStatus.valueOf(code);
        // For example, 302 is rejected here, while 404 and 503 pass.
        if (!status.is4xxClientError() && !status.is5xxServerError())
            throw new IllegalArgumentException("No reason to throw an HTTPException for a status code of " + code);

        statusCode = status;
    }
}
