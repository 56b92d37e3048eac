package com.braberix.util.net;

/**
 * Generic server protocol. The protocol coordinates the connection objects and
 * defines its behavior.
 * <p/>
 * It also defines the way that the messages must be processed.
 */
public interface ServerProtocol<M>
{
    /**
     * Creates a new connection over a given base connection. The new connection
     * is initialized according the protocol rules.
     *
     * @param base
     *            a transport level connection.
     *
     * @return the new initialized connection.
     *
     * @throws OperationException
     *             if the connection cannot be created.
     */
    AsyncMessageConnection<M> createConnection(TransportRawConnection base)
            throws OperationException;

    /**
     * Processes a packet depending on the server protocol definition.
     *
     * @param message
     *            to be handled.
     * @param connection
     *            where the message was received.
     */
    void process(M message, AsyncMessageConnection<M> connection);

    /**
     * Notifies an idle connection. The protocol mus decide if the connection
     * must be closed or not.
     *
     * @param connection
     *            the idle connection.
     */
    void onConnectionIdle(AsyncMessageConnection<M> connection);

    /**
     * Notifies that a connection must be closed and destroyed.
     *
     * @param connection
     *            to be closed.
     */
    void close(AsyncMessageConnection<M> connection);

    /**
     * Exception thrown to wrap an error on any operations at server protocol
     * level.
     */
    public static class OperationException extends Exception {

        /**
         * Constructs a new exception with {@code null} as its detail message.
         * The cause is not initialized, and may subsequently be initialized by a
         * call to {@link #initCause}.
         */
        public OperationException() {
            // This is a checked exception. ServerService.onConnection catches it along with any
            // other Exception, logs it and closes the base connection.
            super();
        }

        /**
         * Constructs a new exception with the specified detail message. The cause
         * is not initialized, and may subsequently be initialized by a call to
         * {@link #initCause}.
         *
         * @param message
         *            the detail message. The detail message is saved for later
         *            retrieval by the {@link #getMessage()} method.
         */
        public OperationException(String message) {
            // The cause is left unset, so initCause may still be called once afterwards.
            super(message);
        }

        /**
         * Constructs a new exception with the specified detail message and cause.
         * <p>
         * Note that the detail message associated with {@code cause} is
         * <i>not</i> automatically incorporated into this exception's detail
         * message.
         *
         * @param message
         *            the detail message. The detail message is saved for later
         *            retrieval by the {@link #getMessage()} method.
         * @param cause
         *            the cause. The cause is saved for later retrieval by the
         *            {@link #getCause()} method. A <tt>null</tt> value is
         *            permitted, and indicates that the cause is nonexistent or
         *            unknown.
         */
        public OperationException(String message, Throwable cause) {
            // getMessage returns only the given message. The cause's text is available only
            // through getCause.
            super(message, cause);
        }

        /**
         * Constructs a new exception with the specified cause and a detail
         * message of <code>(cause==null ? null : cause.toString())</code> (which
         * typically contains the class and detail message of <code>cause</code>
         * ).
         *
         * @param cause
         *            the cause. The cause is saved for later retrieval by the
         *            {@link #getCause()} method. A <tt>null</tt> value is
         *            permitted, and indicates that the cause is nonexistent or
         *            unknown.
         */
        public OperationException(Throwable cause) {
            // With a null cause the message is null as well, so getMessage alone cannot explain
            // the failure.
            super(cause);
        }

    }


}
