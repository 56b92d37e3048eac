/*
 * Reads from and writes to a USB device through native calls on a stored device handle. Reads pull
 * packets of at most 64 bytes into a byte queue and serve callers from it, so one device read can
 * satisfy several calls. Writes go straight to the device, so flush has nothing to do. The one
 * timeout set by setTimeout applies to every native read and write.
 */
package com.braberix.headstart.spi.pc.usb;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public class UsbConnection implements SyncRawConnection {
    private native long openDevice(String id, Long serial);
    private native void closeDevice(long device);
    private native int write(long device, byte[]data, int size, int timeout);
    private native int read(long device, byte[]data, int size, int timeout);

    private final int MAX_PACKET_SIZE = 64;

    private long deviceHandle;
    /**
     * Passed unchanged to each native call; it stays 0 until setTimeout is called.
     */
    private int timeout;
    private boolean closed;
    private Queue<Byte> buffer;

    public UsbConnection(String id, Long serial) {
        openDevice(id, serial);
        // A zero deviceHandle after opening marks the connection as closed from the start.
        if (deviceHandle != 0) {
            closed = false;
        } else {
            closed = true;
        }
        buffer = new ArrayDeque<>();
    }

    public UsbConnection(String id, String serial) {
        // The string serial is parsed as a decimal long; null means no serial, and a non-numeric
        // value throws NumberFormatException.
        this(id, serial == null ? null : Long.parseLong(serial));
    }

    public int read() throws ConnectionException {
        byte[] buffer = new byte[1];
        this.read(buffer, 0, 1);
        // Masks the signed byte to 0..255, so 0xFF reads as 255, not -1.
        return buffer[0] & 0x000000FF;
    }

    public int read(byte[] chunk, int offset, int len) throws ConnectionException {
        // Tops up the queue until it holds at least len bytes, and surplus bytes stay queued for
        // the next call. For example, with len 10 and one 64-byte packet, 10 bytes are returned
        // and 54 remain.
        while(buffer.size() < len) {
            byte[] readBuffer = new byte[MAX_PACKET_SIZE];
            int readBytes = this.read(deviceHandle, readBuffer, MAX_PACKET_SIZE, timeout);
            // A zero count is treated as a timeout and a negative one as a device error; bytes
            // queued earlier are kept in both cases.
            if (readBytes == 0) {
                throw new ConnectionTimeoutException();
            }
            if (readBytes < 0) {
                throw new ConnectionException("USB read failed: " + readBytes);
            }
            for(int i = 0; i < readBytes; i++) {
                buffer.add(readBuffer[i]);
            }
        }
        for(int i = 0; i < len; i++) {
            chunk[offset + i] = buffer.remove();
        }
        return len;
    }

    public void write(byte b) throws ConnectionException {
        int written = this.write(deviceHandle, new byte[] {b}, 1, timeout);
        if (written != 1) {
            throw new ConnectionException("USB write failed: " + written);
        }
    }

    public void write(byte[] b, int offset, int len) throws ConnectionException {
        byte[] toSend = Arrays.copyOfRange(b, offset, offset + len);
        int written = this.write(deviceHandle, toSend, toSend.length, timeout);
        // A short write counts as a failure; the remaining bytes are not retried.
        if (written != toSend.length) {
            throw new ConnectionException("USB write failed: " + written + " of " + toSend.length + " bytes sent");
        }
    }

    public void flush() throws ConnectionException {
    }

    public void close() {
        this.closeDevice(deviceHandle);
        this.closed = true;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void setTimeout(int timeout) throws ConnectionException {
        this.timeout = timeout;
    }
}
