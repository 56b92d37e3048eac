package com.braberix.util.logging;

import com.braberix.util.Assert;

import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Logger} using an SLF4J logger as backend.
 */
public class Slf4jLogger implements Logger
{
    /**
     * The backend logger.
     */
    private final org.slf4j.Logger delegate;

    /**
     * Current logging level.
     */
    private Level level;

    /**
     * Creates a new instance for delegate logger given.
     */
    public Slf4jLogger(final org.slf4j.Logger delegate)
    {
        Assert.notNull(delegate);
        this.delegate = delegate;
        // The level is read from the backend once, at construction. Later changes to the backend
        // configuration are not reflected here.
        initLevel();
    }

    /**
     * Creates a new instance for delegate logger requested by name.
     */
    public Slf4jLogger(final String name)
    {
        this(LoggerFactory.getLogger(name));
    }

    /**
     * Creates a new instance for delegate logger requested by class.
     */
    public Slf4jLogger(final Class<?> clazz)
    {
        this(LoggerFactory.getLogger(clazz));
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.logging.Logger#getLevel()
     */
    public Level getLevel()
    {
        return level;
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.logging.Logger#setLevel(com.braberix.util.logging.Level)
     */
    public void setLevel(final Level level)
    {
        // This changes only the level this wrapper reports through getLevel and isLoggable. log()
        // does not consult it, so output is still filtered by the backend.
        Assert.notNull(level);
        this.level = level;
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.logging.Logger#isLoggable(com.braberix.util.logging.Level)
     */
    public boolean isLoggable(Level level)
    {
        // The result depends entirely on Level.covers.
        return this.level.covers(level);
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.logging.Logger#log(com.braberix.util.logging.Level,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.Throwable)
     */
    public void log(final Level level,
            final String sourceClass,
            final String sourceMethod,
            final String msg,
            final Throwable thrown)
    {
        // Branches are tried in ascending order, and the first threshold not below levelValue
        // picks the backend method. A value above SEVERE matches no branch and is dropped.
        // sourceClass and sourceMethod are ignored.
        final int levelValue = level.value;
        if (levelValue == Level.ALL.value)
        {
            // Treat ALL as the lower possible level one.
            delegate.trace(msg, thrown);
        }
        else if (levelValue <= Level.FINEST.value)
        {
            delegate.trace(msg, thrown);
        }
        else if (levelValue <= Level.FINER.value)
        {
            delegate.debug(msg, thrown);
        }
        else if (levelValue <= Level.FINE.value)
        {
            delegate.debug(msg, thrown);
        }
        else if (levelValue <= Level.CONFIG.value)
        {
            delegate.info(msg, thrown);
        }
        else if (levelValue <= Level.INFO.value)
        {
            delegate.info(msg, thrown);
        }
        else if (levelValue <= Level.WARNING.value)
        {
            delegate.warn(msg, thrown);
        }
        else if (levelValue <= Level.SEVERE.value)
        {
            delegate.error(msg, thrown);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.logging.Logger#log(com.braberix.util.logging.Level,
     *      java.lang.String, java.lang.String, java.lang.String)
     */
    public void log(Level level, String sourceClass, String sourceMethod, String msg)
    {
        // The overloads all pass null for any missing throwable or source, then funnel into the
        // five-argument form.
        log(level, sourceClass, sourceMethod, msg, null);
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.logging.Logger#log(com.braberix.util.logging.Level,
     *      java.lang.String, java.lang.Throwable)
     */
    public void log(Level level, String msg, Throwable thrown)
    {
        log(level, null, null, msg, thrown);
    }

    /*
     * (non-Javadoc)
     * @see com.braberix.util.logging.Logger#log(com.braberix.util.logging.Level,
     *      java.lang.String)
     */
    public void log(Level level, String msg)
    {
        log(level, null, null, msg);
    }

    /**
     * Initializes the current level from the backend logger.
     */
    private void initLevel()
    {
        // Each branch picks the first Level that log() routes to the most detailed enabled backend
        // method. For example, debug enabled gives FINER, the first of the two levels log() sends
        // to debug. Nothing enabled gives OFF.
        if (delegate.isTraceEnabled())
        {
            level = Level.ALL;
        }
        else if (delegate.isDebugEnabled())
        {
            level = Level.FINER;
        }
        else if (delegate.isInfoEnabled())
        {
            level = Level.CONFIG;
        }
        else if (delegate.isWarnEnabled())
        {
            level = Level.WARNING;
        }
        else if (delegate.isErrorEnabled())
        {
            level = Level.SEVERE;
        }
        else
        {
            level = Level.OFF;
        }
    }

}
