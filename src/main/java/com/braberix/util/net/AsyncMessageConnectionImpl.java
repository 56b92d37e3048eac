package com.braberix.util.net;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.util.Assert;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Default asynchronous message oriented connection. It uses a blocking
 * {@link TransportRawConnection} for the data. The reading loop runs on the
 * configured executor, which delivers the asynchronous callbacks.
 */
public class AsyncMessageConnectionImpl<M> implements AsyncMessageConnection<M>,
                Runnable {
    /**
     * The transport level connection.
     */
    private TransportRawConnection base;

    /**
     * The message level data codec.
     */
    private DataCodec messageCodec;

    /**
     * Associated executor.
     */
    private final ExecutorService executor;

    /**
     * A map holding some connection information.
     */
    private final Map<Object, Object> attributes;

    /**
     * The client input stream.
     */
    private InputStream input;

    /**
     * The client output stream.
     */
    private OutputStream output;

    /**
     * Flag used to stop asynchronous execution.
     */
    private volatile boolean stopped;

    /**
     * Listener of asynchronous callbacks.
     */
    private MessageConnectionListener<M> listener;


    /**
     * Constructs a new instance for a given transport level connection.
     *
     * @param base
     *            transport level connection.
     * @param messageCodec
     *            message level codec.
     * @param executor
     *            the executor for asynchronous execution.
     */
    public AsyncMessageConnectionImpl(TransportRawConnection base,
                    DataCodec messageCodec,
                    ExecutorService executor)
    {
        super();
        // All three dependencies must be non-null. The streams are built at once so that write
        // works before start.
        Assert.notNull(base);
        this.base = base;
        Assert.notNull(messageCodec);
        this.messageCodec = messageCodec;
        Assert.notNull(executor);
        this.executor = executor;
        this.attributes = new ConcurrentHashMap<Object, Object>();
        // The streams wrap base and are rebuilt whenever base is replaced through setBase.
        initStreams();
    }

    /**
     * @return the creationTime
     */
    public long getCreationTime()
    {
        return base.getCreationTime();
    }

    /**
     * @return the localAddress
     */
    public TransportAddress getLocalAddress()
    {
        return base.getLocalAddress();
    }

    /**
     * @return the remoteAddress
     */
    public TransportAddress getRemoteAddress()
    {
        return base.getRemoteAddress();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.braberix.util.net.Connection#getAttribute(java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(Object key)
    {
        // The cast is unchecked, so a type mismatch surfaces as ClassCastException at the caller's
        // assignment.
        return (T) attributes.get(key);
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.Connection#setAttribute(java.lang.Object,
     * java.lang.Object)
     */
    public <T> void setAttribute(Object key, T value)
    {
        // ConcurrentHashMap rejects null keys and null values with NullPointerException.
        attributes.put(key, value);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.braberix.util.net.Connection#removeAttribute(java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    public <T> T removeAttribute(Object key)
    {
        return (T) attributes.remove(key);
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.Connection#getAttributesIterator()
     */
    public Iterator getAttributesIterator()
    {
        // The iterator is weakly consistent and never throws ConcurrentModificationException while
        // attributes change.
        return attributes.keySet().iterator();
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.Connection#isClosed()
     */
    public boolean isClosed()
    {
        return base.isClosed();
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.Connection#close()
     */
    public void close()
    {
        // Ensure the connection is closed
        base.close();

        // The listener is null until start is called, so a connection that was never started
        // closes without a callback. Each call to close notifies the listener again.
        if (listener != null)
        {
            listener.onConnectionClosed(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.AsyncMessageConnection#start(com.braberix.util.net.AsyncMessageConnection.MessageConnectionListener)
     */
    public void start(MessageConnectionListener<M> listener) throws ConnectionException
    {
        // The listener must be non-null because readNextMessage and reportError call it without
        // checks. stopped is reset before submitting, so an earlier stop() does not end the new
        // loop at once. Each call submits another loop.
        Assert.notNull(listener);

        // Save provided listener
        this.listener = listener;

        // Set as non stopped
        stopped = false;

        // Ask for the execution of the asynchronous loop
        executor.submit(this);
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.AsyncMessageConnection#stop()
     */
    public void stop()
    {
        // Ensure the loop keep stopped
        this.stopped = true;
    }

    /**
     * Writes this packet to the connection. Blocking method, synchronized
     * for safety when combining with the async loop.
     * <p/>
     * Forcing the M type parameter, it helps to prevent hard to detect
     * errors on cast of the packet.
     *
     * @param message
     *            the message to write.
     *
     * @throws ConnectionException
     *             on write error.
     */
    public synchronized void write(M message) throws ConnectionException
    {
        // Encode and send the message
        try
        {
            // The method is synchronized so concurrent writers don't interleave encoded messages;
            // reads are not locked, so the read loop runs alongside. flush pushes the message to
            // the transport. Any exception, including runtime ones, is wrapped.
            messageCodec.write(message, output);
            output.flush();
        }
        catch (Exception e)
        {
            // Wrap into ConnectionException
            throw new ConnectionException(e);
        }
    }

    /**
     * Runs the reading loop, in asynchronous mode.
     */
    public void run()
    {
        try
        {
            for (;;)
            {
                // The flag is only checked between messages, so a read already blocked finishes or
                // times out before stop takes effect. Stopping this way reports nothing to the
                // listener.
                if (stopped)
                {
                    return;
                }
                readNextMessage();
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including Errors, ends the loop after a single report.
            reportError(e);
        }
    }

    /**
     * @return the base connection
     */
    public TransportRawConnection getBase()
    {
        return base;
    }

    /**
     * @param base the base connection to set
     */
    public void setBase(TransportRawConnection base)
    {
        Assert.notNull(base);
        // The previous base is not closed here.
        this.base = base;
        initStreams();
    }


    /**
     * @return the message codec
     */
    public DataCodec getMessageCodec()
    {
        return messageCodec;
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.AsyncMessageConnection#setMessageCodec(com.braberix.util.io.DataCodec)
     */
    public void setMessageCodec(DataCodec messageCodec)
    {
        Assert.notNull(messageCodec);
        this.messageCodec = messageCodec;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "AsyncMessageConnectionImpl {" + "base=" + base
                        + ", messageCodec=" + messageCodec + ", engine="
                        + executor + ", in=" + input + ", out=" + output
                        + ", stopped=" + stopped + '}';
    }

    /**
     * Reads a new message from the input stream and notifies it to the
     * listener; a read timeout is notified as idle.
     *
     * @throws IOException
     *             on read error.
     */
    protected void readNextMessage() throws IOException
    {
        try
        {
            // The cast is unchecked, so a codec returning another type fails only where the
            // listener uses the message.
            M message = (M) messageCodec.read(input);
            listener.onMessage(this, message);
        }
        catch (InterruptedIOException e)
        {
            // InterruptedIOException, which includes SocketTimeoutException, is treated as idle
            // and the loop keeps reading.
            listener.onIdle(this);
        }
    }

    /**
     * Function to report errors to the listener.
     *
     * @param error
     *            to be notified.
     */
    protected void reportError(final Throwable error)
    {
        // Errors are dropped once base is closed, so closing the connection to end a blocked read
        // does not surface as an error.
        if (!isClosed())
        {
            listener.onError(this, error);
        }
    }

    /**
     * Initialize are output and input stream.
     */
    private void initStreams()
    {
        input = new TransportRawConnection.ConnectionInputStream(base);
        output = new TransportRawConnection.ConnectionOutputStream(base);
    }

}
