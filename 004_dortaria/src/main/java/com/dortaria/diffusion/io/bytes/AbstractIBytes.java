/*
 * Gives every byte sequence content-based hashCode and equals, both made final so all subclasses
 * agree, by reading bytes through a fresh input stream from newInputStream() and closing it
 * afterwards; toString reports only the length.
 */
package com.dortaria.diffusion.io.bytes;

/**
 * An abstract base class for implementations of {@link IBytes} that includes general implementations of
 * {@link #equals(Object)}, {@link #hashCode()} and {@link #toString()}.
 */
abstract class AbstractIBytes implements IBytes {
    @Override
    public final int hashCode() {

        // Seeding with the length and folding each unsigned byte gives, for bytes {1, 2}: 2*31+1 =
        // 63, then 63*31+2 = 1955.
        int hashCode = length();

        IBytesInputStream b = newInputStream();
        try {
            for (int data = b.read(); data != -1; data = b.read()) {
                hashCode = 31 * hashCode + data;
            }

            return hashCode;
        } finally {
            b.close();
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof IBytes)) {
            return false;
        }

        IBytes other = (IBytes) obj;

        // Lengths are compared first, so the loop below stops when both streams return -1
        // together.
        if (length() != other.length()) {
            return false;
        }

        IBytesInputStream b1 = newInputStream();
        IBytesInputStream b2 = other.newInputStream();
        try {
            int data1;
            do {
                data1 = b1.read();
                int data2 = b2.read();
                if (data1 != data2) {
                    return false;
                }
            } while (data1 != -1);
        } finally {
            b1.close();
            b2.close();
        }

        return true;
    }

    @Override
    public String toString() {
        return "[" + length() + " bytes]";
    }
}
