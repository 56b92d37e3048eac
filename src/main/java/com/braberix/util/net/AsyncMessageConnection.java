package com.braberix.util.net;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.util.io.DataCodec;

/**
 * A connection providing a callback that works at message level.
 * <p/>
 * Asynchronous because operations doesn't mean immediate result. They work just
 * well on blocking transports but the execution of the callback methods is
 * delegated on an attached executor.
 */
public interface AsyncMessageConnection<M> extends Connection {
    /**
     * Puts this connection into a asynchronous state, it will provide the
     * callback on incoming packets, so the sending mechanism becomes
     * asynchronous as well.
     *
     * @param listener the listener receiving the callbacks.
     * @throws ConnectionException if the connection cannot be started.
     */
    void start(MessageConnectionListener<M> listener) throws ConnectionException;

    /**
     * Stop all the callbacks keeping the connection alive.
     */
    void stop();

    /**
     * Writes this packet to the connection. Blocking method.
     *
     * @param message
     *            the message to write.
     *
     * @throws ConnectionException
     *             on sending error or previous receive error.
     */
    void write(M message) throws ConnectionException;


    /**
     * Sets the {@link DataCodec} associated with this connection, allowing
     * to handle message data and generate readable objects for use at the
     * application level.
     *
     * @param messageCodec the associated {@link DataCodec}.
     */
    void setMessageCodec(DataCodec messageCodec);

    /**
     * Listener for asynchronous events at connection level.
     *
     * @param M
     *            the type for packets supported by this listener.
     */
    interface MessageConnectionListener<M> {
        /**
         * Callback, client must make sure that is executed on the executor.
         *
         * @param connection The connection
         * @param message The message
         */
        void onMessage(AsyncMessageConnection<M> connection, M message);

        /**
         * Callback, client must make sure that is executed on the executor.
         *
         * @param connection The connection.
         * @param error  The error thrown.
         */
        void onError(AsyncMessageConnection<M> connection, Throwable error);

        /**
         * Callback on connection close.
         *
         * @param connection The connection.
         */
        void onConnectionClosed(AsyncMessageConnection<M> connection);

        /**
         * Callback, client must make sure that is executed on the executor.
         *
         * @param connection The connection.
         */
        void onIdle(AsyncMessageConnection<M> connection);
    }

    /**
     * Class that implements {@link MessageConnectionListener} as dummy,
     * allowing clients to avoid to implement all methods.
     *
     * @param M
     *            the type for messages supported by this listener.
     */
    public static class NoOpMessageConnectionListener<M> implements
                    MessageConnectionListener<M>
    {

        /*
         * (non-Javadoc)
         * @see
         * com.braberix.util.net.AsyncMessageConnection.MessageConnectionListener
         * #onMessage
         * (com.braberix.util.net.AsyncMessageConnection, java.lang.Object)
         */
        public void onMessage(AsyncMessageConnection<M> connection, M message)
        {
        }

        /*
         * (non-Javadoc)
         * @see
         * com.braberix.util.net.AsyncMessageConnection.MessageConnectionListener
         * #onError (com.braberix.util.net.AsyncMessageConnection,
         * java.lang.Throwable)
         */
        public void onError(AsyncMessageConnection<M> connection, Throwable error)
        {
        }

        /*
         * (non-Javadoc)
         * @see com.braberix.util.net.AsyncMessageConnection.MessageConnectionListener#onConnectionClosed(com.braberix.util.net.AsyncMessageConnection)
         */
        public void onConnectionClosed(AsyncMessageConnection<M> connection)
        {
        }

        /*
         * (non-Javadoc)
         * @see
         * com.braberix.util.net.AsyncMessageConnection.MessageConnectionListener
         * #onIdle (com.braberix.util.net.AsyncMessageConnection)
         */
        public void onIdle(AsyncMessageConnection<M> connection)
        {
        }
    }

}
