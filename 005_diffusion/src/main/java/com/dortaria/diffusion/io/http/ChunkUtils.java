package com.dortaria.diffusion.io.http;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Utilities for Chunked HTTP.
 *
 */
public final class ChunkUtils {

    /**
     * Linefeed.
     */
    static final byte LF = 0xA;

    /**
     * Carriage return.
     */
    static final byte CR = 0xD;

    /**
     * Collection of bytes that represent ASCII hex digits, 0-f.
     */
    private static final byte[] DIGITS = new byte[] {
        // 0-9
        0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39,
        // a-f
        0x61, 0x62, 0x63, 0x64, 0x65, 0x66
    };

    /**
     * Carriage return, line feed in ASCII bytes.
     */
    private static final byte[] CRLF = new byte[] { CR, LF };

    private ChunkUtils() {
        // Prevent instances
    }

    /**
     * Test whether the given character is a hexadecimal digit 0-9A-Fa-f.
     *
     * @param b char to test
     * @return {@code true} if the char is a hex digit.
     */
    private static boolean isHexDigit(byte b) {
        // Upper case digits are accepted when reading, although putIntegerAsASCIIHex only writes
        // lower case.
        return (b >= '0' && b <= '9')
            || (b >= 'A' && b <= 'F')
            || (b >= 'a' && b <= 'f');
    }

    /**
     * Read a chunk-size value in hexadecimal format, terminated with CRLF.
     * <p>
     * If the buffer does not yet hold an entire size line, its position is reset and -1 is returned.
     * <p>
     * {@link IOException} is thrown if size is too large to be represented as an int.
     *
     * @param buffer Pull source to read from
     * @return the read size, or -1 if a chunk size line could not be read or fully read from the buffer
     * @throws IOException Thrown on encoding or size errors
     */
    public static int readChunkSize(ByteBuffer buffer) throws IOException {
        // This only supports normal chunk size.
        // It does not support chunk extensions, which extend a chunk header with further parameters:
        // <hex-digits>[; <chunk-ext-0>; <param...>; <param-name> = <param-value(?)> <chunk-ext-1>...] (CR LF)

        // Normal chunk header:
        // [0-9A-Fa-f]+ CR LF
        final StringBuilder hexIntBuf = new StringBuilder(6);
        // The start position is kept so that an incomplete line can be rewound and the whole line
        // read again once more data arrives.
        final int start = buffer.position();
        byte aByte;
        do {
            if (!buffer.hasRemaining()) {
                // Insufficient data to read until CRLF, so reset buffer to beginning and return
                buffer.position(start);
                return -1;
            }
            aByte = buffer.get();
            // The first byte that is not a hex digit ends the digits and has already been
            // consumed. It must be the CR.
            if (!isHexDigit(aByte)) {
                break;
            }

            hexIntBuf.append((char) aByte);
            // More than 8 digits is rejected at once, before the terminator arrives. Eight digits
            // such as "00000010" pass here, and parseInt decides the value.
            if (hexIntBuf.length() > 8) {
                throw new IOException("Invalid chunk size: too long");
            }
        } while (true);

        // The read loop ends with aByte thought to be end of hex digits
        // Now confirm end bytes CR LF:
        if (!(hexIntBuf.length() > 0 && aByte == CR)) {
            // This covers an empty digit run and any terminator other than CR, such as a ';' that
            // starts a chunk extension or a bare LF.
            throw new IOException("Invalid chunk size: unknown char (" + aByte + ")");
        }
        // The CR has been consumed but the LF has not arrived yet, so the position is rewound to
        // the start and not left after the CR.
        if (!buffer.hasRemaining()) {
            // LF not yet available, so reset buffer to beginning and return
            buffer.position(start);
            return -1;
        }
        final byte thisByte = buffer.get();
        if (thisByte != LF) {
            throw new IOException("Invalid chunk size: missing closing CRLF");
        }
        try {
            // For example, "1a" gives 26. Eight-digit values above 7fffffff fail to parse and are
            // reported as too large.
            return Integer.parseInt(hexIntBuf.toString(), 16);
        }
        catch (NumberFormatException e) {
            throw new IOException("Invalid chunk size: too large: " + hexIntBuf);
        }
    }

    /**
     * Write the given output, wrapped as a chunk.
     *
     * Write:
     *    <size as hex>CR LF<data>CR LF
     *
     * @param output    Destination buffer.
     * @param input     Chunk data to write to output.
     * @throws BufferOverflowException  If not enough capacity in the output buffer.
     */
    public static void writeChunk(ByteBuffer output, ByteBuffer input) throws BufferOverflowException {
        // A 26-byte input writes "1a", CR LF, the 26 data bytes, then CR LF, which is 32 bytes in
        // all. The input is drained to its limit. If a later put overflows, the parts already
        // written stay in the output.
        putIntegerAsASCIIHex(output, input.remaining());
        output.put(CRLF);
        output.put(input);
        output.put(CRLF);
    }

    /**
     * Write the given value into the buffer as hexadecimal ASCII bytes.
     * Bytes are written into the buffer at the current position.
     * The value is written starting with the most significant hex digits.
     *
     * @param output    The buffer to write to.
     * @param value     The value to write to the buffer.
     */
    static void putIntegerAsASCIIHex(ByteBuffer output, int value) {
        // Optimise for value=0, use array lookup
        if (value == 0) {
            // Zero is handled separately because the scan below needs at least one non-zero nibble
            // to stop on.
            output.put(DIGITS[0]);
            return;
        }
        // Find the starting point: the nibble index to start with the most-significant digits
        int shift = 28; // Start at the most significant nibble
        // Scan from the top nibble down to the first non-zero one. For 0x1a0, shifts 28 to 12 give
        // zero and the scan stops at 8. When the scan reaches shift 0 it stops without testing,
        // because value is non-zero here, so that nibble must be the one.
        do {
            final int i = value >> shift & 0xf;
            if (i != 0) {
                break;
            }
            shift -= 4;
        } while (shift > 0);

        // Write nibbles from start to least-significant
        do {
            // This writes from the found nibble down to shift 0. For 0x1a0 it writes '1', 'a', '0'
            // with no leading zeros.
            final byte d = DIGITS[value >> shift & 0xf];
            output.put(d);
            shift -= 4;
        } while (shift >= 0);

    }
}
