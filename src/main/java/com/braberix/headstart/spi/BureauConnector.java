/*
 * Service-provider contract for opening a SyncRawConnection to a host and port with a caller-given
 * timeout. Failures surface as the nested ConnectorException, whose four constructors only forward
 * to BaseException.
 */
package com.braberix.headstart.spi;

import com.braberix.util.BaseException;

public interface BureauConnector {

    SyncRawConnection openConnection(String host, int port, long timeout) throws ConnectorException;

    static class ConnectorException extends BaseException {

        public ConnectorException(String s, Throwable throwable) {
            super(s, throwable);
        }

        public ConnectorException(String s) {
            super(s);
        }

        public ConnectorException(Throwable throwable) {
            super(throwable);
        }

        public ConnectorException() {
            super();
        }

    }
}
