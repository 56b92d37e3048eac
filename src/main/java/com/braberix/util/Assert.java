package com.braberix.util;

/**
 * Argument checks that throw {@link IllegalArgumentException} when they fail.
 */
public final class Assert
{
    /**
     * Checks that a reference is not <code>null</code>.
     *
     * @param object
     *            the reference to check.
     */
    public static void notNull(final Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException("Null argument.");
        }
    }

    /**
     * Checks that a value lies between two bounds, both included.
     *
     * @param value
     *            the value to check.
     * @param min
     *            the lowest value allowed.
     * @param max
     *            the highest value allowed.
     * @param message
     *            the message of the exception thrown when it does not.
     */
    public static void inRangeInclusive(final long value, final long min, final long max, final String message)
    {
        if (value < min || value > max)
        {
            throw new IllegalArgumentException(message);
        }
    }

    private Assert()
    {
    }
}
