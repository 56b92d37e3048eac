package com.braberix.headstart.api;

/**
 * Marks an exception raised because an operation did not finish in time.
 */
public interface TimeoutException
{
}
