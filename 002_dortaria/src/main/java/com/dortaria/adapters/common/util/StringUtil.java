package com.dortaria.adapters.common.util;

import net.jcip.annotations.ThreadSafe;

/**
 * String helpers.
 */
@ThreadSafe
public final class StringUtil {

    private StringUtil() {
        // Utility
    }

    /**
     * @param value the string to test, may be null
     * @return true if the string is null or has no characters
     */
    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
