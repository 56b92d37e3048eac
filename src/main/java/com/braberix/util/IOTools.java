package com.braberix.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IOTools
{
    /**
     * Closes a stream, if any, ignoring the errors on closing.
     *
     * @param closeable
     *            the stream to close, or <code>null</code>.
     */
    public static void close(final Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            // nothing more can be done with a stream that does not close
        }
    }

    private IOTools()
    {
    }
}
