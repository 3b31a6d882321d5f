package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;

/**
 * Writes the elements of a binary delta in its CBOR form: a match is two unsigned integers, the
 * start and the length of a range of the old value; an insert is a byte string.
 */
final class BinaryDeltaSerialiser {

    private static final int UNSIGNED_INTEGER = 0;
    private static final int BYTE_STRING = 2 << 5;

    private BinaryDeltaSerialiser() {
    }

    /**
     * Write a match.
     *
     * @param out the output
     * @param start the start of the range of the old value
     * @param length the length of the range
     */
    static void writeMatch(IBytesOutputStream out, int start, int length) {
        writeHead(out, UNSIGNED_INTEGER, start);
        writeHead(out, UNSIGNED_INTEGER, length);
    }

    /**
     * Write an insert.
     *
     * @param out the output
     * @param bytes the array holding the bytes to insert
     * @param offset the index of the first byte
     * @param length the number of bytes
     */
    static void writeInsert(IBytesOutputStream out, byte[] bytes, int offset, int length) {
        writeInsertLength(out, length);
        writeInsertBytes(out, bytes, offset, length);
    }

    /**
     * Write the head of an insert, to be followed by that many bytes written with
     * {@link #writeInsertBytes}.
     *
     * @param out the output
     * @param length the number of bytes of the insert
     */
    static void writeInsertLength(IBytesOutputStream out, int length) {
        writeHead(out, BYTE_STRING, length);
    }

    /**
     * Write bytes of an insert whose head has been written.
     *
     * @param out the output
     * @param bytes the array holding the bytes
     * @param offset the index of the first byte
     * @param length the number of bytes
     */
    static void writeInsertBytes(IBytesOutputStream out, byte[] bytes, int offset, int length) {
        out.write(bytes, offset, length);
    }

    private static void writeHead(IBytesOutputStream out, int majorType, int value) {
        if (value < 24) {
            out.write(majorType | value);
        }
        else if (value < 0x100) {
            out.write(majorType | 24);
            out.write(value);
        }
        else if (value < 0x10000) {
            out.write(majorType | 25);
            out.write(value >>> 8);
            out.write(value);
        }
        else {
            out.write(majorType | 26);
            out.write(value >>> 24);
            out.write(value >>> 16);
            out.write(value >>> 8);
            out.write(value);
        }
    }
}
