package com.braberix.util.net;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.util.Assert;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic server service, base for servers with client protocols.
 * <p/>
 * Asynchronous, works implementing callback listeners and providing the
 * concrete functionality with a {@link ServerProtocol}. It allows a generic
 * server engine to facilitate the client logic.
 */
public class ServerService<M> implements
                AsyncConnector.ConnectorListener<TransportRawConnection>,
                AsyncMessageConnection.MessageConnectionListener<M> {

    /**
     * Connector to accept client connections.
     */
    private final AsyncConnector<TransportRawConnection> connector;

    /**
     * The client protocol handler.
     */
    private ServerProtocol<M> protocol;

    /**
     * Registered client connections.
     */
    private final List<AsyncMessageConnection<M>> connections;

    /**
     * Our logger implementation.
     */
    private final Logger logger;

    /**
     * Constructs a new instance for given dependencies.
     *
     * @param connector
     *            server socket for connecting clients.
     * @param loggerName
     *            name of the logger to use.
     */
    public ServerService(AsyncConnector<TransportRawConnection> connector,
                    final String loggerName)
    {
        super();
        // protocol stays null until start. The connector is started only there, after protocol is
        // set, so connection callbacks always find it.
        Assert.notNull(connector);
        this.connector = connector;
        // This is a synchronized list. Single calls are atomic, but iteration must hold its lock,
        // as snapshotConnections does.
        this.connections = Collections
                        .synchronizedList(new LinkedList<AsyncMessageConnection<M>>());
        this.logger = LoggerFactory.getLogger(loggerName);
        logCreated();
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.AsyncConnector.ConnectorListener#onConnection
     * (com.braberix.util.net.AsyncConnector,
     * com.braberix.util.net.Connection)
     */
    public void onConnection(final AsyncConnector<TransportRawConnection> connector,
                    final TransportRawConnection base)
    {
        logIncoming(base);
        // This stays null if createConnection throws, so the catch block must handle a null
        // connection.
        AsyncMessageConnection<M> newConnection = null;
        try
        {
            // Create a message connection over the transport level connection using the associated protocol
            newConnection = protocol.createConnection(base);

            // Save the connection
            connections.add(newConnection);

            // Start the connection, with ourselves as its listener
            startConnection(newConnection);
        }
        catch (Exception e)
        {
            // On error, log it, forget the connection and drop it
            logStartError(base, e);
            // remove(null) just returns false. base.close is used here rather than protocol.close
            // because no message connection may exist. startConnection handles ConnectionException
            // itself, so this catch sees createConnection failures and runtime errors.
            connections.remove(newConnection);
            base.close();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.AsyncConnector.ConnectorListener#onError(com.
     * com.braberix.util.net.AsyncConnector, java.lang.Throwable)
     */
    public void onError(final AsyncConnector<TransportRawConnection> connector,
                    final Throwable error)
    {
        logConnectorError(error);
        // A connector error stops accepting new clients, but connections already open keep running
        // until dispose.
        stop();
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.AsyncMessageConnection.MessageConnectionListener#onMessage(com.braberix.util.net.AsyncMessageConnection, java.lang.Object)
     */
    public void onMessage(final AsyncMessageConnection<M> connection,
                    final M message)
    {
        // Just forward to the protocol machinery
        protocol.process(message, connection);
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.AsyncMessageConnection.MessageConnectionListener#onIdle(com.braberix.util.net.AsyncMessageConnection)
     */
    public void onIdle(final AsyncMessageConnection<M> connection)
    {
        logIdle(connection);
        // Whether an idle connection is closed is left to the protocol.
        protocol.onConnectionIdle(connection);
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.AsyncMessageConnection.MessageConnectionListener#onError(com.braberix.util.net.AsyncMessageConnection, java.lang.Throwable)
     */
    public void onError(final AsyncMessageConnection<M> connection, final Throwable error)
    {
        logConnectionError(connection, error);
        // The connection's read loop has already ended after reporting, so the protocol is asked
        // to close it.
        protocol.close(connection);
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.net.AsyncMessageConnection.MessageConnectionListener#onConnectionClosed(com.braberix.util.net.AsyncMessageConnection)
     */
    public void onConnectionClosed(final AsyncMessageConnection<M> connection)
    {
        // Log closing
        logClosed(connection);
        // Remove the connection from the list
        connections.remove(connection);
    }


    /**
     * @return server address.
     */
    public TransportAddress getBoundAddress()
    {
        return connector.getBoundAddress();
    }

    /**
     * Starts the server with the given protocol.
     */
    public void start(ServerProtocol protocol) throws Exception
    {
        // protocol is assigned before connector.start, so the first onConnection callback already
        // sees it.
        Assert.notNull(protocol);

        // Save the protocol handler
        this.protocol = protocol;

        // Start the connector providing ourselves as listener
        connector.start(this);

        logStarted();
    }

    /**
     * Stops the server.
     */
    public void stop()
    {
        // Only accepting stops. Existing connections keep running until dispose.
        connector.stop();
        logStopped();
    }

    /**
     * Stops and disposes the server.
     */
    public void dispose()
    {
        // Dispose it because we don't need the connector any longer
        connector.dispose();
        // Close opened connections
        closeAll();
        // Reached after connector disposal and closeAll. A connection added to the list after the
        // snapshot in closeAll is not closed by it.
        logDisposed();
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "ServerService {" + "connector=" + connector + ", protocol="
                        + protocol + ", connections=" + connections + '}';
    }

    /**
     * Closes all the existing connections.
     */
    protected void closeAll()
    {
        // Iterate over a snapshot of the active connections
        final Queue<AsyncMessageConnection<M>> activeConnections = snapshotConnections();
        // This works on a snapshot because protocol.close can reach onConnectionClosed, which
        // removes entries from connections during the loop.
        while (!activeConnections.isEmpty())
        {
            final AsyncMessageConnection<M> activeConnection = activeConnections.remove();
            // Let the protocol handler close the connection
            protocol.close(activeConnection);
        }
    }

    /**
     * A linked list snapshot of the connections.
     */
    protected LinkedList<AsyncMessageConnection<M>> snapshotConnections()
    {
        synchronized (connections)
        {
            // The copy constructor iterates the list, so the list's own lock must be held for the
            // copy to be consistent.
            return new LinkedList<AsyncMessageConnection<M>>(connections);
        }
    }

    /**
     * Starts a newly accepted connection; on failure it is removed and closed.
     *
     * @param newConnection
     *            The new connection
     */
    private void startConnection(final AsyncMessageConnection<M> newConnection)
    {
        try
        {
            // Start the connection listening in asynchronous mode
            newConnection.start(this);
        }
        catch (ConnectionException e)
        {
            // At this point the message connection exists, so it is removed and closed through the
            // protocol rather than by closing base directly.
            logStartError(newConnection, e);
            connections.remove(newConnection);
            // Close the connection using the protocol handler
            protocol.close(newConnection);
        }
    }


    /**
     * Service created log.
     */
    private void logCreated()
    {
        // Print just normal logs
        if (logger.isInfoEnabled())
        {
            // The level guards in these log helpers skip building messages when the level is
            // disabled.
            logger.info("Server Service created.");
        }
    }

    /**
     * Service started log.
     */
    private void logStarted()
    {
        // Print just normal logs
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("Server started at %s", connector
                            .getBoundAddress()));
        }
    }

    /**
     * Service stopped log.
     */
    private void logStopped()
    {
        // Print just normal logs
        if (logger.isInfoEnabled())
        {
            logger.info("Server Service stopped.");
        }
    }

    /**
     * Service disposed log.
     */
    private void logDisposed()
    {
        // Print just normal logs
        if (logger.isInfoEnabled())
        {
            logger.info("Server Service disposed.");
        }
    }

    /**
     * Incoming connection log.
     */
    private void logIncoming(final Connection base)
    {
        // Print just in trace mode
        if (logger.isTraceEnabled())
        {
            // An explicit Object[] is passed as the varargs array, which is the same as passing
            // the two addresses separately.
            logger.trace(String.format("Incoming connection: %s <-> %s",
                            new Object[] {
                            base.getLocalAddress(),
                            base.getRemoteAddress() }));
        }
    }

    /**
     * Connector error log.
     * @param error The error caused.
     */
    private void logConnectorError(final Throwable error)
    {
        // Print just in warn mode
        if (logger.isWarnEnabled())
        {
            logger.warn("Connector error.", error);
        }
    }

    /**
     * Idle connection log.
     *
     * @param connection
     *            The idle connection.
     */
    private void logIdle(final Connection connection)
    {
        // Print just in trace mode
        if (logger.isTraceEnabled())
        {
            logger.trace(String.format("Connection idle: %s <-> %s",
                            new Object[] {
                            connection.getLocalAddress(),
                            connection.getRemoteAddress() }));
        }
    }

    /**
     * Connection error log.
     * @param connection The connection where the error was produced.
     * @param error The produced error.
     */
    private void logConnectionError(final Connection connection,
                    final Throwable error)
    {
        // Print just in warn mode
        if (logger.isWarnEnabled())
        {
            logger.warn(String.format("Connection error: %s <-> %s", connection
                            .getLocalAddress(), connection.getRemoteAddress()),
                            error);
        }
    }

    /**
     * Closed connection log.
     * @param connection The connection being closed.
     */
    private void logClosed(final Connection connection)
    {
        // Print just in trace mode
        if (logger.isTraceEnabled())
        {
            logger.trace(String.format("Connection closed: %s <-> %s", connection
                            .getLocalAddress(), connection.getRemoteAddress()));
        }
    }

    /**
     * Connection failed start log.
     * @param connection The connection that failed to start.
     * @param error The produced error.
     */
    private void logStartError(final Connection connection,
                    final Throwable error)
    {
        // Print just in warn mode
        if (logger.isWarnEnabled())
        {
            // onConnection passes base here because newConnection may be null; both implement
            // Connection.
            logger.warn(String.format("Error starting connection: %s <-> %s",
                            connection.getLocalAddress(), connection
                                            .getRemoteAddress()), error);
        }
    }

}
