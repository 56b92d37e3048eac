package com.braberix.headstart.spi;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class ConnectionException extends IOException {

    public final Throwable cause;

    public ConnectionException(String message, Throwable cause) {
        super(message);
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

    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (cause != null) {
            cause.printStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (cause != null) {
            cause.printStackTrace(s);
        }
    }
}
