package com.braberix.util.net;

import java.util.Iterator;

/**
 * A connection with local and remote addresses and a set of attributes.
 */
public interface Connection {

    /**
     * @return the creation time of the connection.
     */
    long getCreationTime();

    /**
     * @return local address.
     */
    TransportAddress getLocalAddress();

    /**
     * @return remote address.
     */
    TransportAddress getRemoteAddress();


    /**
     * Gets an attribute from this connection.
     *
     * @param key
     *            The attribute's key.
     *
     * @return the attribute, or <code>null</code> if no such attribute exists.
     */
    <T> T getAttribute(Object key);

    /**
     * Sets an attribute on this connection.
     *
     * @param key
     *            The attribute's key.
     * @param value
     *            The attribute's value.
     */
    <T> void setAttribute(Object key, T value);

    /**
     * Removes an attribute from this connection.
     *
     * @param key
     *            The attribute's key.
     *
     * @return the old attribute, or <code>null</code> if no such attribute
     *         exists.
     */
    <T> T removeAttribute(Object key);

    /*
     * Returns an iterator for attribute keys.
     */
    Iterator getAttributesIterator();


    /**
     * @return true if the connection is closed.
     */
    boolean isClosed();

    /**
     * Closes this connection.
     */
    void close();

}
