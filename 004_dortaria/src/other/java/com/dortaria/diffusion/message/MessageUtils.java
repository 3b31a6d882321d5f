package com.dortaria.diffusion.message;

import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Utility methods for reading messages.
 */
public final class MessageUtils {

    /** Used to return when no String found to split */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /** Human-readable delimiter. */
    public static final String FIELD_DELIMITER_DISPLAY = "<FD>";

    /** Human-readable record delimiter. */
    public static final String RECORD_DELIMITER_DISPLAY = "<RD>";

    /** Human-readable message delimiter. */
    public static final String MESSAGE_DELIMITER_DISPLAY = "<MD>";

    /** Human-readable empty field marker. */
    public static final String EMPTY_FIELD_DISPLAY = "<EF>";

    /** Human-readable field multiplicity delimiter. */
    public static final String FIELD_MU_DISPLAY = "<FM>";

    /** Human-readable record multiplicity delimiter. */
    public static final String RECORD_MU_DISPLAY = "<RM>";

    /** Minimum message size. */
    public static final int MINIMUM_MESSAGE_SIZE = 8;

    public static final int DPT_HEADER_LENGTH = 6;

    /**
     * Disallow instantiation. This class is a simple container for constants and
     * other utility methods.
     */
    private MessageUtils() {
    }

    /**
     * Parse a message into an array of strings.
     *
     * @param buffer
     *            the buffer containing the message.
     * @param delimiter
     *            the byte separating the strings.
     * @param endDelimiter
     *            the byte to stop reading at.
     * @return an array of strings from the buffer until <code>endDelimiter</code>
     *         occurs.
     */
    public static String[] splitUntil(ByteBuffer buffer, byte delimiter, byte endDelimiter) {
        // Heap buffers are scanned in place. Direct buffers are first copied into a per-thread
        // array.
        if (buffer.hasArray()) {
            return splitUntilHeap(buffer, delimiter, endDelimiter);
        }
        else {
            return splitUntilDirect(buffer, delimiter, endDelimiter);
        }
    }

    private static String[] splitUntilHeap(ByteBuffer buffer, byte delimiter, byte endDelimiter) {

        int position = buffer.position();
        int limit    = buffer.limit();

        // No bytes left: returns an empty array and leaves the position unchanged.
        if (position == limit) {
            return EMPTY_STRING_ARRAY;
        }

        final byte  buf[]        = buffer.array();
        final int   arrayOffset  = buffer.arrayOffset();

        int start                = arrayOffset + position;
        int i                    = start;
        int end                  = arrayOffset + limit;
        // If no end delimiter is found, every remaining byte is consumed and the position moves to
        // limit.
        int finalPosition        = limit;

        // n delimiters produce n + 1 strings.
        int     splits           = 1;           // See below
        int     b;

        while (i < end) {
            b = buf[i];
            if (b == endDelimiter) {
                end = i;
                // Converts from an array index to a buffer position just past the end delimiter.
                // With offset 10 and the delimiter at array index 15, the position becomes 6.
                finalPosition = end - arrayOffset + 1;
                break;
            }
            // Count one more string for each delimiter found
            splits += b == delimiter ? 1 : 0;
            i++;
        }

        buffer.position(finalPosition);

        // Empty message case
        if (end == start) {
            return EMPTY_STRING_ARRAY;
        }

        return extractStrings(delimiter, buf, start, end, splits);

    }

    /**
     * Reused per thread and grown by doubling. It is never shrunk.
     */
    private static final ThreadLocal<byte[]> THREAD_LOCAL_BYTES = new ThreadLocal<byte[]>() {
        @Override
        protected byte [] initialValue() {
            return new byte[128];
        }
    };

    private static String[] splitUntilDirect(ByteBuffer buffer, byte delimiter, byte endDelimiter) {

        int chunkLength = buffer.remaining();

        if (chunkLength == 0) {
            return EMPTY_STRING_ARRAY;
        }

        int             bufPosition = buffer.position();
        byte            b;
        byte [] buf = THREAD_LOCAL_BYTES.get();
        // Copies at most buf.length bytes now. More are read only when the scan reaches the end of
        // the array.
        buffer.get(buf, 0, Math.min(buf.length, chunkLength));

        int splits = 1;

        for (int i = 0; i < chunkLength; i++) {
            b = buf[i];
            if (b == endDelimiter) {
                chunkLength = i;
                buffer.position(bufPosition + chunkLength + 1);
                break;
            }
            splits += b == delimiter ? 1 : 0;
            // Grow the thread local array and read more when it is exhausted
            if (i == buf.length - 1) {
                int length = buf.length;
                buf = Arrays.copyOf(buf, length * 2);
                buffer.get(buf, length, Math.min(length, chunkLength - length));
                // The grown array is kept so later calls on this thread start with it.
                THREAD_LOCAL_BYTES.set(buf);
            }
        }

        // Empty message case
        if (chunkLength == 0) {
            return EMPTY_STRING_ARRAY;
        }

        return extractStrings(delimiter, buf, 0, chunkLength, splits);
    }

    private static String[] extractStrings(byte delimiter, byte[] array, int start, int end, int splits) {
        // A trailing delimiter yields an empty last string: "a", delimiter gives ["a", ""].
        String  result[] = new String[splits];
        int     s = start;
        for (int i = start, p = 0; i < end; i++) {
            if (array[i] == delimiter) {
                result[p] = CharsetUtils.bytesUTF8ToString(array, s, i - s);
                p++;
                s = i + 1;
            }
        }
        // Add the remains of the message
        result[result.length - 1] = CharsetUtils.bytesUTF8ToString(array, s, end - s);
        return result;
    }
}
