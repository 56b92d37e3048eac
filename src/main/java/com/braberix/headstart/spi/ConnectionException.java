/*
 * Checked I/O failure of a raw connection that keeps its cause both in Throwable and in the public
 * cause field. The cause-only constructor borrows the cause's message, or null when there is no
 * cause.
 */
package com.braberix.headstart.spi;

import java.io.IOException;

public class ConnectionException extends IOException {

    public final Throwable cause;

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
        this.cause = cause;
    }

    public ConnectionException(String message) {
        this(message, null);
    }

    public ConnectionException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause);
    }

    public ConnectionException() {
        this(null, null);
    }
}
