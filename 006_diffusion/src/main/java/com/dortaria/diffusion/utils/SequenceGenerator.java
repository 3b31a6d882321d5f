package com.dortaria.diffusion.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generate "short" sequences of unique identifiers.
 *
 */
public final class SequenceGenerator {

    /**
     * The atomic sequence.
     */
    private static final AtomicLong VALUE = new AtomicLong();

    /**
     * The chars to use in the values.
     */
    private static final char[] CHARS =
        "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .toCharArray();

    /**
     * Convenience thing for avoiding the generation of lots of {@link StringBuilder} instances.
     */
    private static final ThreadLocal<StringBuilder> TL_BUFFER =
        new ThreadLocal<StringBuilder>() {
            @Override
            protected StringBuilder initialValue() {
                return new StringBuilder();
            }
        };

    private SequenceGenerator() {
    }

    /**
     * Generate the next unique identifier.
     *
     * @return the identifier
     */
    public static String nextValue() {

        final StringBuilder buf = TL_BUFFER.get();
        // The buffer is reused by every call on this thread, so it must be cleared before each
        // use.
        buf.setLength(0);

        // The counter is static and starts at 1, so values are distinct across all callers in this
        // JVM.
        long v = VALUE.incrementAndGet();
        final int len = CHARS.length;
        do {
            // Base-62 digits are produced least significant first, hence the reverse. 61 gives
            // "Z", 62 gives "10" and 63 gives "11".
            buf.append(CHARS[(int) (v % len)]);
            v /= len;
        } while (v != 0);

        return buf.reverse().toString();
    }
}
