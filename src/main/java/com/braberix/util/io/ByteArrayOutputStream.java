package com.braberix.util.io;

import com.braberix.util.ArrayTools;
import com.braberix.util.Assert;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Implementation of {@link java.io.OutputStream} as a wrapper of a byte array.
 * Is similar to {@link java.io.ByteArrayOutputStream}, but can be reused by
 * resetting its position. The internal buffer grows automatically when data
 * would not fit into the request capacity.
 */
public class ByteArrayOutputStream extends OutputStream
{
    /**
     * Wrapped byte array.
     */
    private byte[] buffer;

    /**
     * Current position on the stream.
     */
    private int position;

    /**
     * Constructs a new <code>ByteArrayOutputStream</code> to write bytes into
     * the specified byte array. The internal pointer is set at the specified
     * position. The application must provide a large enough buffer to hold the
     * data written to the stream.
     *
     * @param buffer
     *            the buffer to be used in writing the stream.
     * @param position
     *            the position where to set the internal pointer.
     */
    public ByteArrayOutputStream(final byte[] buffer, final int position)
    {
        // A position equal to buffer.length is accepted and means the array is full; the next
        // write then grows it. Once the buffer grows, writes go to a new array and the caller's
        // array stops receiving them.
        Assert.notNull(buffer);
        this.buffer = buffer;
        Assert.inRangeInclusive(position, 0L, buffer.length, "Bad position.");
        this.position = position;
    }

    /**
     * Constructs a new <code>ByteArrayOutputStream</code> to write bytes into
     * the specified byte array. All bytes are written at the begining of the
     * given byte array. The application must provide a large enough buffer to
     * hold the data written to the stream.
     *
     * @param buffer
     *            the buffer to be used in writing the stream.
     */
    public ByteArrayOutputStream(final byte[] buffer)
    {
        this(buffer, 0);
    }

    /**
     * Constructs a new <code>ByteArrayOutputStream</code> to write the data to
     * an internal buffer of size <code>capacity</code>, being the internal
     * buffer automatically resized if needed.
     *
     * @param capacity
     *            the size of the internal buffer. It is not necessarily the
     *            size of data can be written in the stream.
     */
    public ByteArrayOutputStream(final int capacity)
    {
        // A negative capacity makes new byte[] throw NegativeArraySizeException. A capacity of 0
        // is accepted, and the first write grows the buffer to exactly what it needs.
        this(new byte[capacity]);
    }

    /**
     * Constructs a new <code>ByteArrayOutputStream</code> to write the data to
     * an internal buffer of initial zize equal to 32 bytes, being the internal
     * buffer automatically resized if needed.
     */
    public ByteArrayOutputStream()
    {
        this(32);
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    public void write(final int b)
    {
        int newPosition = position + 1;
        // Capacity is ensured before storing so that buffer[position] is always in bounds.
        ensureCapacity(newPosition);
        buffer[position] = (byte) b;
        position = newPosition;
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(final byte[] b, final int off, final int len)
    {
        // Example: with position 30, len 10 and a 32-byte buffer, the new position is 40 and the
        // buffer grows to 64 before the copy.
        int newPosition = position + len;
        ensureCapacity(newPosition);
        System.arraycopy(b, off, buffer, position, len);
        position = newPosition;
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    public void close()
    {
    }

    /**
     * Returns the internal buffer used by this stream.
     *
     * @return the internal buffer used by this stream.
     */
    public byte[] getBuffer()
    {
        // This is the live array, not a copy. It is replaced whenever the stream grows, and only
        // the first getPosition() bytes are meaningful.
        return buffer;
    }

    /**
     * Returns the current position on the stream.
     *
     * @return the current position on the stream.
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * Sets the current offset on the stream.
     *
     * @param position
     *            the new position on the stream.
     */
    public void setPosition(final int position)
    {
        // Moving back keeps the later bytes in the array but leaves them out of size(). Moving
        // forward counts whatever bytes are already in the array.
        Assert.inRangeInclusive(position, 0L, buffer.length, "Bad position.");
        this.position = position;
    }

    /**
     * @return the number of valid bytes in the buffer.
     */
    public int size()
    {
        return position;
    }

    /**
     * Resets the byte array stream. The <code>count</code> field of this
     * byte array output stream is set to zero so that all currently accumulated
     * output in the output stream is discarded.
     */
    public void reset()
    {
        // The array is neither cleared nor shrunk, so old bytes stay until they are overwritten.
        position = 0;
    }

    /**
     * Writes the complete contents of this byte array output stream to the
     * specified output stream argument, as if by calling the output stream's
     * write method using <code>out.write(buf, 0, count)</code>.
     *
     * @param out
     *            the output stream to which to write the data.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeTo(final OutputStream out) throws IOException
    {
        out.write(buffer, 0, position);
    }

    /**
     * Creates a newly allocated byte array. Its length is the current size of
     * this byte array output stream and the valid contents of the buffer have
     * been copied into it.
     *
     * @return the current contents of this output stream, as a byte array.
     * @see java.io.ByteArrayOutputStream#size()
     */
    public byte[] toByteArray()
    {
        // The result has exactly position bytes; bytes after position are never included.
        return ArrayTools.copy(buffer, 0, position);
    }

    /**
     * @return true if the stream is empty.
     */
    public boolean isEmpty()
    {
        return size() == 0;
    }

    /**
     * Tests if the stream contents ends with given data.
     *
     * @param endBytes
     *            some bytes.
     *
     * @return true if the stream contents ends with given sequence of bytes,
     *         false otherwise.
     */
    public boolean endsWith(final byte[] endBytes)
    {
        // The match is against the last endBytes.length bytes before position. An empty endBytes
        // always matches, and a stream shorter than endBytes never does.
        int from = position - endBytes.length;
        if (from < 0)
        {
            return false;
        }
        int fromBytes = 0;
        int toCompare = endBytes.length;
        while (--toCompare >= 0)
        {
            if (buffer[from++] != endBytes[fromBytes++])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the contents of this byte stream as a string. Data is converted
     * to String using specified character encoding.
     *
     * @param charsetName
     *            the name of a supported charset.
     * @return the contents of the byte array output as a string.
     * @exception UnsupportedEncodingException
     *                if the named encoding is not supported.
     */
    public String toString(String charsetName) throws UnsupportedEncodingException
    {
        // Only the first position bytes are decoded.
        return new String(buffer, 0, position, charsetName);
    }

    /**
     * Ensures that the internal buffer can hold data of specified size, growing
     * it if needed.
     */
    private void ensureCapacity(final int minimumCapacity)
    {
        if (minimumCapacity > this.buffer.length)
        {
            // Doubling keeps growth amortised. Example: 32 bytes needing 33 grows to 64, and
            // needing 100 grows to 100. Only the first position bytes are carried over, so bytes
            // past position are dropped.
            int newCapacity = Math.max(this.buffer.length << 1, minimumCapacity);
            this.buffer = ArrayTools.copy(this.buffer, 0, new byte[newCapacity], 0, position);
        }
    }

}
