package com.braberix.util.logging;

/**
 * Very simplified Logger interface.
 */
public interface Logger
{
    /**
     * @return the current logging level.
     */
    Level getLevel();

    /**
     * Sets the current logging level.
     */
    void setLevel(Level level);

    /**
     * @return true if the provided logging level will print.
     */
    boolean isLoggable(Level level);

    /**
     * Logs a message with throwable at a given logging level.
     *
     * @param level
     *            the logging level.
     * @param sourceClass
     *            source class of message.
     * @param sourceMethod
     *            source method of message.
     * @param msg
     *            the message.
     * @param thrown
     *            optional throwable data.
     */
    void log(Level level,
            String sourceClass,
            String sourceMethod,
            String msg,
            Throwable thrown);

    /**
     * Logs a message at a given logging level.
     *
     * @param level
     *            the logging level.
     * @param sourceClass
     *            source class of message.
     * @param sourceMethod
     *            source method of message.
     * @param msg
     *            the message.
     */
    void log(Level level, String sourceClass, String sourceMethod, String msg);

    /**
     * Logs a message with throwable at a given logging level.
     *
     * @param level
     *            the logging level.
     * @param msg
     *            the message.
     * @param thrown
     *            optional throwable data.
     */
    void log(Level level, String msg, Throwable thrown);

    /**
     * Logs a message at a given logging level.
     *
     * @param level
     *            the logging level.
     * @param msg
     *            the message.
     */
    void log(Level level, String msg);

}
