package com.braberix.util.logging;

import com.braberix.headstart.spi.LoggerManager;
import com.braberix.headstart.spi.logging.LoggerManagerSlf4j;

/**
 * Utility class for application logging. It allows terminal application to
 * configure its own logging system with minimum effort while providing a
 * simple {@link Logger} interface. The logger manager in use can be replaced.
 */
public class ApplicationLogger
{
    /**
     * The current logger manager.
     */
    private static LoggerManager loggerManager = new LoggerManagerSlf4j();

    /**
     * Returns an logger by name.
     *
     * @param name
     *            the name of the logger.
     *
     * @return the logger.
     */
    public static Logger getLogger(final String name)
    {
        // Every call asks the current manager. Loggers handed out before setLoggerManager keep
        // coming from the previous manager.
        return loggerManager.getLogger(name);
    }

    /**
     * Returns an logger by class.
     *
     * @param clazz
     *            a class.
     *
     * @return the logger..
     */
    public static Logger getLogger(Class<?> clazz)
    {
        return loggerManager.getLogger(clazz);
    }

    /**
     * Sets the default loger.
     *
     * @param manager
     *            the new default.
     */
    public static void setLoggerManager(LoggerManager manager)
    {
        // The value is not checked for null; a null manager makes every later getLogger call throw
        // NullPointerException.
        loggerManager = manager;
    }

    /**
     * @return the loger manager.
     */
    public static LoggerManager getLoggerManager()
    {
        return loggerManager;
    }

    /**
     * Only static access is intended, so the class cannot be instantiated from outside.
     */
    private ApplicationLogger()
    {
    }

}
