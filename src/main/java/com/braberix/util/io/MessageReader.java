package com.braberix.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one message from a stream.
 */
public interface MessageReader
{
    /**
     * Reads the next message.
     *
     * @param in
     *            the stream to read from.
     * @return the message read.
     * @throws IOException
     *             on read error; an {@link java.io.InterruptedIOException}
     *             when no message came in time.
     */
    Object read(InputStream in) throws IOException;
}
