package com.dortaria.diffusion.utils;

/**
 * The character handling shared by the encoders.
 */
public final class FastEncoderCore {

    private FastEncoderCore() {
    }

    /**
     * Parse a surrogate pair.
     *
     * @param c the surrogate character at index {@code i}
     * @param s the characters
     * @param i the index of {@code c}
     * @param end the index after the last character to consider
     * @return the code point of the pair that starts at {@code i}, or -1 if
     *         {@code c} does not start a valid pair
     */
    public static int parseSurrogateSequence(char c, CharSequence s, int i, int end) {
        if (Character.isHighSurrogate(c) && i + 1 < end) {
            final char d = s.charAt(i + 1);
            if (Character.isLowSurrogate(d)) {
                return Character.toCodePoint(c, d);
            }
        }
        return -1;
    }
}
