package com.braberix.util.logging;

/**
 * Formatter of {@link LogRecord} to string.
 */
public interface LogRecordFormat
{
    /**
     * Formats a {@link LogRecord} instance.
     *
     * @param record
     *            {@link LogRecord} instance to be formatted.
     *
     * @return the formatted instance.
     */
    String format(LogRecord record);
}
