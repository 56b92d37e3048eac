package com.braberix.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one message to a stream.
 */
public interface MessageWriter
{
    /**
     * Writes a message.
     *
     * @param message
     *            the message to write.
     * @param out
     *            the stream to write to.
     * @throws IOException
     *             on write error.
     */
    void write(Object message, OutputStream out) throws IOException;
}
