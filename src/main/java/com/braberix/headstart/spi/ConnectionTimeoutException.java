/*
 * Timeout form of ConnectionException, also catchable as TimeoutException; it carries no message
 * or cause.
 */
package com.braberix.headstart.spi;

import com.braberix.headstart.api.TimeoutException;

public class ConnectionTimeoutException extends ConnectionException implements TimeoutException {

}
