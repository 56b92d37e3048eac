package com.braberix.util.io;

import java.io.IOException;

/**
 * Codec exception. This kind of error must be thrown when there are something
 * wrong with the data read or written.
 */
public class DataCodecException extends IOException
{
    /**
     * Constructs a new exception with a detail message taken from
     * {@link java.lang.Throwable#toString()} of the <tt>cause</tt> given.
     *
     * @param cause  the cause
     */
    public DataCodecException(final Throwable cause)
    {
        // A null cause throws NullPointerException here. initCause is allowed because the String
        // constructor leaves the cause unset; a second initCause on this instance throws
        // IllegalStateException.
        this(cause.toString());
        initCause(cause);
    }

    /**
     * Constructs a new exception with the specified detail
     * message which is saved for later retrieval by the
     * {@link #getMessage()} method.
     *
     * @param message  the detail message
     *
     * @see #getMessage()
     */
    public DataCodecException(final String message)
    {
        super(message);
    }

    /**
     * Constructs a new exception with no detail message. The
     * cause can be initialized later through a call to {@link
     * #initCause(Throwable)}.
     */
    public DataCodecException()
    {
    }
}
