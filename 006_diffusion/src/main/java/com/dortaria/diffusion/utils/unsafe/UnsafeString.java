/*
 * Reads a String's internal fields through Unsafe, using field offsets resolved once in the static
 * block: the backing char array and, where the String class declares one, its start offset.
 * getOffset returns 0 when no offset field exists, so callers can index the array from
 * getOffset(s) either way.
 */
package com.dortaria.diffusion.utils.unsafe;

import java.lang.reflect.Field;

/**
 * Misuses {@link sun.misc.Unsafe} to get the chars inside a {@link
 * java.lang.String}.
 * 
 */
public final class UnsafeString {

    private static final long VALUE_FO;

    /**
     * Offset of the string's offset field, or -1 if it has none.
     */
    private static final long OFFSET_FO;

    private UnsafeString() {
        // Empty.
    }

    public static char[] getChars(String s) {
        return (char[]) UnsafeAccess.UNSAFE.getObject(s, VALUE_FO);
    }

    public static int getOffset(String s) {
        if (OFFSET_FO == -1) {
            return 0;
        }
        return UnsafeAccess.UNSAFE.getInt(s, OFFSET_FO);
    }

    static {
        try {
            VALUE_FO =
                UnsafeAccess.UNSAFE.objectFieldOffset(String.class.getDeclaredField("value"));
            long offset;
            try {
                final Field declaredField =
                    String.class.getDeclaredField("offset");
                offset = UnsafeAccess.UNSAFE.objectFieldOffset(declaredField);
            }
            catch (NoSuchFieldException e) {
                // -1 marks the missing field; getOffset checks for it and returns 0 instead of
                // reading memory.
                offset = -1;
            }
            OFFSET_FO = offset;
        }
        catch (NoSuchFieldException e) {
            // Without a value field neither accessor can work, so class initialization fails here.
            throw new RuntimeException(e);
        }
    }

}
