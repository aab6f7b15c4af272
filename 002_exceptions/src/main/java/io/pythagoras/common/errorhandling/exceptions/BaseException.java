/*
 * Serves as the unchecked base for exceptions; its four constructors pass message and cause
 * straight to RuntimeException, so subclasses need no throws clauses.
 */
package io.pythagoras.common.errorhandling.exceptions;

/**
 * Unchecked base of the project's exceptions.
 */
public class BaseException extends RuntimeException
{
    public BaseException()
    {
    }

    public BaseException(String message)
    {
        super(message);
    }

    public BaseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public BaseException(Throwable cause)
    {
        super(cause);
    }
}
