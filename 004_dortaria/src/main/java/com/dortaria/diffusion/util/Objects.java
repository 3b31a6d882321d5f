package com.dortaria.diffusion.util;

import java.util.Arrays;

/**
 * Utility methods for objects, as {@link java.util.Objects}.
 */
public final class Objects {

    private Objects() {
    }

    /**
     * @return true if both are null or the first equals the second
     */
    public static boolean equals(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }

    /**
     * @return a hash code of the values, as {@link Arrays#hashCode(Object[])}
     */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * @return the value
     * @throws NullPointerException if the value is null
     */
    public static <T> T requireNonNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    /**
     * @return {@link String#valueOf(Object)} of the value
     */
    public static String toString(Object value) {
        return String.valueOf(value);
    }
}
