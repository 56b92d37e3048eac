package com.braberix.util.logging;

import java.util.Date;

/**
 * Container for data to be logged, similar to
 * {@link java.util.logging.LogRecord}.
 */
public class LogRecord
{
    /**
     * Logging level.
     */
    private Level level;

    /**
     * Name of class where the message was generated.
     */
    private String sourceClassName;

    /**
     * Name of method where the message was generated.
     */
    private String sourceMethodName;

    /**
     * Message to be logged.
     */
    private String message;

    /**
     * Timestamp of the log call.
     */
    private long millis;

    /**
     * A throwable to be logged if any.
     */
    private Throwable thrown;

    /**
     * Creates a new instance with full data initialization.
     *
     * @param level
     *            logging level.
     * @param sourceClassName
     *            name of class where the message was generated.
     * @param sourceMethodName
     *            name of method where the message was generated.
     * @param message
     *            message to be logged.
     * @param millis
     *            the timestamp of the log, where 0 = January 1, 1970 epoch.
     * @param thrown
     *            optional throwable to be logged.
     */
    public LogRecord(final Level level,
            final String sourceClassName,
            final String sourceMethodName,
            final String message,
            final long millis,
            final Throwable thrown)
    {
        // Nothing is validated. Every reference may be null, and thrown is optional.
        super();
        this.level = level;
        this.sourceClassName = sourceClassName;
        this.sourceMethodName = sourceMethodName;
        this.message = message;
        this.millis = millis;
        this.thrown = thrown;
    }

    /**
     * Creates a new instance with full data initialization except for the
     * timestamp that is initialized as the current time.
     *
     * @param level
     *            logging level.
     * @param sourceClassName
     *            name of class where the message was generated.
     * @param sourceMethodName
     *            name of method where the message was generated.
     * @param message
     *            message to be logged.
     * @param thrown
     *            optional throwable to be logged.
     */
    public LogRecord(final Level level,
            final String sourceClassName,
            final String sourceMethodName,
            final String message,
            final Throwable thrown)
    {
        // The timestamp is taken when the record is built, not when it is formatted or written.
        this(level, sourceClassName, sourceMethodName, message, System
                        .currentTimeMillis(), thrown);
    }

    /**
     * @return the level
     */
    public Level getLevel()
    {
        return level;
    }

    /**
     * @param level
     *            the level to set
     */
    public void setLevel(final Level level)
    {
        // Setters do no validation, so a record can be changed after it is created and before it
        // is formatted.
        this.level = level;
    }

    /**
     * @return the sourceClassName
     */
    public String getSourceClassName()
    {
        return sourceClassName;
    }

    /**
     * @param sourceClassName
     *            the sourceClassName to set
     */
    public void setSourceClassName(final String sourceClassName)
    {
        this.sourceClassName = sourceClassName;
    }

    /**
     * @return the sourceMethodName
     */
    public String getSourceMethodName()
    {
        return sourceMethodName;
    }

    /**
     * @param sourceMethodName
     *            the sourceMethodName to set
     */
    public void setSourceMethodName(final String sourceMethodName)
    {
        this.sourceMethodName = sourceMethodName;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(final String message)
    {
        this.message = message;
    }

    /**
     * @return the millis
     */
    public long getMillis()
    {
        return millis;
    }

    /**
     * @param millis
     *            the millis to set
     */
    public void setMillis(final long millis)
    {
        // The value is milliseconds since the epoch; 0 is 1 January 1970, 00:00:00 UTC.
        this.millis = millis;
    }

    /**
     * @return the thrown
     */
    public Throwable getThrown()
    {
        return thrown;
    }

    /**
     * @param thrown
     *            the thrown to set
     */
    public void setThrown(final Throwable thrown)
    {
        this.thrown = thrown;
    }

    /**
     * Returns the date at which the event was logged.
     *
     * @return a date object representation of the date at which the event was
     *         logged.
     */
    public Date getDate()
    {
        // A new Date is built on each call, so changing the returned Date does not change millis.
        // Example: millis 86400000 gives 2 January 1970, 00:00:00 UTC.
        return new Date(millis);
    }

}
