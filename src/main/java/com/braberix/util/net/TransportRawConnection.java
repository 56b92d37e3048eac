/*
 * Declares a blocking byte connection and adapts it to the java.io streams, so code written
 * against InputStream and OutputStream can read and write over it. ConnectionInputStream forwards
 * each read to the connection and turns the connection's TimeoutException into an
 * InterruptedIOException, the java.io exception for a transfer cut short. Any other IOException
 * passes through unchanged. ConnectionOutputStream forwards writes and flushes with no buffering
 * of its own, so each write reaches the connection at once.
 */
package com.braberix.util.net;

import com.braberix.headstart.api.TimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A transport level connection carrying raw bytes, blocking.
 */
public interface TransportRawConnection extends Connection
{
    int read() throws IOException;

    int read(byte[] buf, int offset, int len) throws IOException;

    void write(byte b) throws IOException;

    void write(byte[] buf, int offset, int len) throws IOException;

    void flush() throws IOException;

    /**
     * Input stream over a connection; a read that times out gives an
     * {@link InterruptedIOException}.
     */
    public static class ConnectionInputStream extends InputStream
    {
        private final TransportRawConnection connection;

        public ConnectionInputStream(final TransportRawConnection connection)
        {
            this.connection = connection;
        }

        public int read() throws IOException
        {
            try
            {
                return connection.read();
            }
            catch (IOException e)
            {
                throw timeoutAsInterrupted(e);
            }
        }

        public int read(final byte[] b, final int offset, final int length) throws IOException
        {
            try
            {
                return connection.read(b, offset, length);
            }
            catch (IOException e)
            {
                throw timeoutAsInterrupted(e);
            }
        }

        /**
         * The TimeoutException is wrapped rather than rethrown, and is kept as the cause through
         * initCause because InterruptedIOException has no constructor that takes a cause.
         */
        private static IOException timeoutAsInterrupted(final IOException e)
        {
            if (e instanceof TimeoutException)
            {
                InterruptedIOException timeout = new InterruptedIOException("Read timed out.");
                timeout.initCause(e);
                return timeout;
            }
            return e;
        }
    }

    /**
     * Output stream over a connection.
     */
    public static class ConnectionOutputStream extends OutputStream
    {
        private final TransportRawConnection connection;

        public ConnectionOutputStream(final TransportRawConnection connection)
        {
            this.connection = connection;
        }

        /**
         * Only the low eight bits of b reach the connection, as OutputStream.write(int) specifies;
         * the cast drops the rest.
         */
        public void write(final int b) throws IOException
        {
            connection.write((byte) b);
        }

        public void write(final byte[] b, final int offset, final int length) throws IOException
        {
            connection.write(b, offset, length);
        }

        public void flush() throws IOException
        {
            connection.flush();
        }
    }
}
