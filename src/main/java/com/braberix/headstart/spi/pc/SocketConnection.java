/*
 * Wraps a connected java.net.Socket as a SyncRawConnection and as a TransportRawConnection with
 * addresses, a creation time and an attribute map. setSocket stores the socket and caches its
 * streams and addresses, and all reads, writes and flushes go through those streams. Socket errors
 * become ConnectionException, and read timeouts, signalled as InterruptedIOException, become
 * ConnectionTimeoutException.
 */
package com.braberix.headstart.spi.pc;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;
import com.braberix.util.IOTools;
import com.braberix.util.net.TransportAddress;
import com.braberix.util.net.TransportRawConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sync raw connection over a PC Socket
 */
public class SocketConnection implements SyncRawConnection, TransportRawConnection {

    private Socket socket;
    private OutputStream out;
    private InputStream in;
    private TransportAddress localAddress;
    private TransportAddress remoteAddress;
    private final long creationTime;
    private final Map<Object, Object> attributes;

    /**
     * setSocket runs before creationTime is taken, so if it throws, no object is created and no
     * timestamp is recorded.
     */
    public SocketConnection(Socket socket) throws IOException {
        setSocket(socket);
        creationTime = System.currentTimeMillis();
        attributes = new HashMap<Object, Object>();
    }

    // TransportRawConnection

    public long getCreationTime() {
        return creationTime;
    }

    public TransportAddress getLocalAddress() {
        return localAddress;
    }

    public TransportAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * The unchecked cast picks T at the call site, so a mismatched type fails with
     * ClassCastException where the caller uses the value, not here.
     */
    public <T> T getAttribute(Object key) {
        return (T) this.attributes.get(key);
    }

    public <T> void setAttribute(Object key, T object) {
        this.attributes.put(key, object);
    }

    public <T> T removeAttribute(Object key) {
        return (T) this.attributes.remove(key);
    }

    public Iterator getAttributesIterator() {
        return this.attributes.keySet().iterator();
    }

    /**
     * True only once this socket has been closed locally; a peer hang-up does not make it true.
     */
    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() {
        if (socket == null)
            return;
        try {
            // Pending output is flushed and any bytes already buffered for reading are discarded
            // before closing; failures here are ignored so the three closes in finally still run.
            flush();
            while (in.available() > 0) in.read();
        } catch (Exception e) {
        } finally {
            IOTools.close(in);
            IOTools.close(out);
            IOTools.close(socket);
        }
    }

    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream; a timeout set by setTimeout
     * surfaces as ConnectionTimeoutException without the original message or cause.
     */
    public int read() throws ConnectionException {
        try {
            return in.read();
        } catch (InterruptedIOException e) {
            throw new ConnectionTimeoutException();
        } catch (Exception e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    public int read(byte[] b, int off, int len) throws ConnectionException {
        try {
            return in.read(b, off, len);
        } catch (InterruptedIOException e) {
            throw new ConnectionTimeoutException();
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    public void write(byte b) throws ConnectionException {
        try {
            out.write(b);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    public void write(byte[] b, int off, int len) throws ConnectionException {
        try {
            out.write(b, off, len);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    public void flush() throws ConnectionException {
        try {
            out.flush();
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Delegates to Socket.setSoTimeout, which bounds each blocking read; 0 means wait forever, and
     * a negative value is rejected by the socket and rewrapped.
     */
    public void setTimeout(int millis) throws ConnectionException {
        try {
            socket.setSoTimeout(millis);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Public, so the socket can be swapped later: streams and addresses are refreshed, but the old
     * socket is not closed and creationTime and attributes are kept.
     */
    public void setSocket(Socket socket) throws IOException {
        Assert.notNull(socket);
        this.socket = socket;
        openStreams();
        initAddresses();
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SocketRawConnection");
        sb.append(" {socket=").append(socket);
        sb.append(", out=").append(out);
        sb.append(", in=").append(in);
        sb.append(", localAddress=").append(localAddress);
        sb.append(", remoteAddress=").append(remoteAddress);
        sb.append(", creationTime=").append(creationTime);
        sb.append(", attributes=").append(attributes);
        sb.append('}');
        return sb.toString();
    }

    private void openStreams() throws IOException {
        out = socket.getOutputStream();
        in = socket.getInputStream();
    }

    private void initAddresses() {
        localAddress = new TransportAddress(socket.getLocalAddress(), socket.getLocalPort());
        remoteAddress = new TransportAddress((InetSocketAddress) socket.getRemoteSocketAddress());
    }

}
