package com.braberix.util.logging;

/**
 * Logging levels, ordered by value as in {@link java.util.logging.Level}.
 */
public final class Level
{
    public static final Level OFF = new Level("OFF", Integer.MAX_VALUE);
    public static final Level SEVERE = new Level("SEVERE", 1000);
    public static final Level WARNING = new Level("WARNING", 900);
    public static final Level INFO = new Level("INFO", 800);
    public static final Level CONFIG = new Level("CONFIG", 700);
    public static final Level FINE = new Level("FINE", 500);
    public static final Level FINER = new Level("FINER", 400);
    public static final Level FINEST = new Level("FINEST", 300);
    public static final Level ALL = new Level("ALL", Integer.MIN_VALUE);

    /**
     * The level's name.
     */
    public final String name;

    /**
     * The level's value: the higher, the more important.
     */
    public final int value;

    private Level(final String name, final int value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * Tells whether a message at the given level is logged at this level.
     *
     * @param level
     *            the message's level.
     * @return true when this level is not OFF and the message's level is at
     *         least as high.
     */
    public boolean covers(final Level level)
    {
        return value != OFF.value && level.value >= value;
    }

    public String toString()
    {
        return name;
    }
}
