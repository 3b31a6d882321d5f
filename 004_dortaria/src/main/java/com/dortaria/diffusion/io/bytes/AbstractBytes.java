/*
 * Gives the Bytes implementations in this package content-based hashCode and equals, both worked
 * out by reading bytes through newInputStream, so two instances holding the same bytes match
 * whatever their storage.
 */
package com.dortaria.diffusion.io.bytes;

/**
 * A common core class for implementations of {@link Bytes}.
 *
 */
abstract class AbstractBytes implements Bytes {
    @Override
    public final int hashCode() {
        // The hash is seeded with the length and then folds in each unsigned byte, so for bytes
        // {1, 2} it goes 2, then 63, then 1955.
        int result = length();
        BytesInputStream s = newInputStream();
        try {
            for (;;) {
                int b = s.read();
                if (b == -1) {
                    return result;
                }
                result = 31 * result + b;
            }
        }
        finally {
            s.close();
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Bytes == false) {
            return false;
        }
        Bytes other = (Bytes) o;
        // Because the lengths are equal, both streams reach -1 on the same read, and that is the
        // only way the loop below returns true.
        if (length() != other.length()) {
            return false;
        }
        BytesInputStream s1 = newInputStream();
        BytesInputStream s2 = other.newInputStream();
        try {
            for (;;) {
                int b = s1.read();
                if (b != s2.read()) {
                    return false;
                }
                if (b == -1) {
                    return true;
                }
            }
        } finally {
            // Both streams are closed on every return path, including the early false.
            s1.close();
            s2.close();
        }
    }

    @Override
    public String toString() {
        return "[" + length() + " bytes]";
    }
}
