package com.braberix.util;

/**
 * Byte array copies.
 */
public final class ArrayTools
{
    /**
     * Copies a part of an array into a new one.
     *
     * @param source
     *            the array to copy from.
     * @param offset
     *            the first byte to copy.
     * @param length
     *            how many bytes to copy.
     * @return a new array holding the copied bytes.
     */
    public static byte[] copy(final byte[] source, final int offset, final int length)
    {
        return copy(source, offset, new byte[length], 0, length);
    }

    /**
     * Copies a part of an array into another one.
     *
     * @param source
     *            the array to copy from.
     * @param sourceOffset
     *            the first byte to copy.
     * @param target
     *            the array to copy into.
     * @param targetOffset
     *            where the first byte goes in the target.
     * @param length
     *            how many bytes to copy.
     * @return the target array.
     */
    public static byte[] copy(final byte[] source, final int sourceOffset, final byte[] target,
            final int targetOffset, final int length)
    {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
        return target;
    }

    private ArrayTools()
    {
    }
}
