/*
 * Root of the library's checked exceptions; each of its four constructors hands the message and
 * cause straight to Exception, so callers decide which to keep.
 */
package com.braberix.util;

/**
 * Base of the checked exceptions of the library.
 */
public class BaseException extends Exception
{
    public BaseException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    public BaseException(final String message)
    {
        super(message);
    }

    public BaseException(final Throwable cause)
    {
        super(cause);
    }

    public BaseException()
    {
        super();
    }
}
