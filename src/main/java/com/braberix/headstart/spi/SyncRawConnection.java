/*
 * Raw byte connection contract whose read, write and flush failures arrive as ConnectionException,
 * with two adapters that present it as a java.io InputStream and OutputStream. Because
 * ConnectionException extends IOException, the adapters pass failures straight through. Neither
 * adapter overrides close, so closing the stream leaves the connection open; the caller still has
 * to call close on the connection itself.
 */
package com.braberix.headstart.spi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SyncRawConnection {

    int read() throws ConnectionException;

    int read(byte[] buf, int offset, int len) throws ConnectionException;

    void write(byte b) throws ConnectionException;

    void write(byte[] buf, int offset, int len) throws ConnectionException;

    void flush() throws ConnectionException;

    void close();
    
    boolean isClosed();

    public void setTimeout(int millis) throws ConnectionException;

    public static class InputStreamAdapter extends InputStream {

        private final SyncRawConnection connection;

        public InputStreamAdapter(SyncRawConnection connection) {
            this.connection = connection;
        }

        @Override
        public int read() throws IOException {
            return connection.read();
        }

        @Override
        public int read(byte[] b, int offset, int length) throws IOException {
            return connection.read(b, offset, length);
        }
    }

    public static class OutputStreamAdapter extends OutputStream {

        private final SyncRawConnection connection;

        public OutputStreamAdapter(SyncRawConnection connection) {
            this.connection = connection;
        }

        @Override
        public void write(int b) throws IOException {
            // The cast keeps only the low eight bits, so write(0x1FF) sends 0xFF, matching the
            // OutputStream contract.
            connection.write((byte)b);
        }

        @Override
        public void write(byte[] b, int offset, int length) throws IOException {
            connection.write(b, offset, length);
        }

        @Override
        public void flush() throws IOException {
            connection.flush();
        }
    }

}
