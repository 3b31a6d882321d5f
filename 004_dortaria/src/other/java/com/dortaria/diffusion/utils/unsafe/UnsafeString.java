package com.dortaria.diffusion.utils.unsafe;

import com.dortaria.diffusion.util.Objects;

import java.lang.reflect.Field;

/**
 * Various util methods to provide specific functionality for String objects
 *
 */
public final class UnsafeString {

    private static final long VALUE_FO;
    private static final long OFFSET_FO;

    static {
        try {
            VALUE_FO =
                UnsafeAccess.UNSAFE.objectFieldOffset(String.class
                    .getDeclaredField("value"));
            // A JVM whose String has no offset field stores -1 here, and getOffset then reports 0.
            long offset;
            try {
                final Field declaredField =
                    String.class.getDeclaredField("offset");
                offset = UnsafeAccess.UNSAFE.objectFieldOffset(declaredField);
            } catch (final NoSuchFieldException e) {
                // No offset field on this JVM
                offset = -1;
            }
            OFFSET_FO = offset;
        } catch (final NoSuchFieldException e) {
            // Without a value field this class cannot work, so class initialisation fails instead.
            throw new RuntimeException(e);
        }
    }

    private UnsafeString() {

    }

    /**
     * Returns String's internal char array
     *
     * @param s
     * @return internal char array
     */
    public static char[] getChars(final String s) {
        Objects.requireNonNull(s);
        // Unsafe reads the field reference itself, so the array returned is the string's own
        // storage rather than a copy.
        return (char[]) UnsafeAccess.UNSAFE.getObject(s, VALUE_FO);
    }

    /**
     * @param s
     * @return the offset field
     */
    public static int getOffset(final String s) {
        if (OFFSET_FO == -1) {
            return 0;
        }
        return UnsafeAccess.UNSAFE.getInt(s, OFFSET_FO);
    }
}
