package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaImpl;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.util.Arrays;

import net.jcip.annotations.ThreadSafe;

/**
 * A compressor for the output of a {@link BinaryDeltaParser} to a {@link BinaryDeltaImpl}.
 */
@ThreadSafe
final class BinaryDeltaParserCompressor {
    /**
     * Create a {@link BinaryDeltaImpl} encoding the named parser.
     * <P>
     * @param parser the parser
     * <P>
     * @return the equivalent delta
     */
    static BinaryDeltaImpl compress(final BinaryDeltaParser parser) {
        // The shared no-change parser maps straight to the shared no-change delta. This skips the
        // thread-local compressor.
        if (parser == BinaryDeltaParser.NO_CHANGE_PARSER) {
            return (BinaryDeltaImpl) BinaryDeltas.NO_CHANGE;
        }

        // There is one compressor per thread, reset before each use, so a nested call on the same
        // thread would corrupt it.
        BinaryDeltaParserCompressor compressor = compressors.get();
        compressor.reset();
        // The loop body is empty. The loop runs until next returns false.
        do {
            // Each call to next feeds one element to the compressor
        } while (parser.next(
            (start, length) -> compressor.onMatch(start, length),
            (x, s, l) -> compressor.onInsert(x, s, l)));
        return compressor.close();
    }

    /**
     * Thread-local compressors.
     */
    private static FastThreadLocal<BinaryDeltaParserCompressor> compressors =
        FastThreadLocal.withInitial(BinaryDeltaParserCompressor::new);

    /** The output stream */
    private final IBytesOutputStream result = new IBytesOutputStreamImpl();

    /** Pending match start, -ve if no pending match */
    private int matchStart = -1;

    /** The length of the pending match */
    private int matchLength;

    /** Buffered insertions */
    private final Inserts inserts = new Inserts();

    /**
     * Reset the compressor to its initial state.
     */
    private void reset() {
        result.reset();
        inserts.reset();
        matchStart = -1;
    }

    /**
     * Accept match from the underlying parser.
     * <P>
     * @param start the start of the match
     * @param length the match length
     */
    private void onMatch(int start, int length) {
        // At most one of a pending match or pending inserts exists at a time, since onInsert
        // clears the match before buffering.
        if (inserts.hasData()) {
            inserts.flush(result);
        } else if (matchStart >= 0) {
            // Contiguous matches merge. For example, match(0,4) then match(4,3) becomes
            // match(0,7).
            if (matchStart + matchLength == start) {
                matchLength += length;
                return;
            } else {
                writeMatch();
            }
        }
        matchStart = start;
        matchLength = length;
    }

    /**
     * Accept insert from the underlying parser.
     * <P>
     * @param bytes the bytes value
     * @param offset the offset within the bytes
     * @param length the insert length
     */
    private void onInsert(byte[] bytes,  int offset, int length) {
        // Writing the pending match first keeps elements in parser order.
        if (matchStart >= 0) {
            writeMatch();
            matchStart = -1;
        }
        inserts.push(bytes, offset, length);
    }

    /**
     * Close the compressed output.
     * <P>
     * @return the delta
     */
    private BinaryDeltaImpl close() {
        // Only one kind can be pending here, by the invariant above.
        if (matchStart >= 0) {
            writeMatch();
        } else if (inserts.hasData()) {
            inserts.flush(result);
        }
        final byte[] serialised = result.toByteArray();
        return new BinaryDeltaImpl(serialised, 0, serialised.length);
    }

    /**
     * Write a match element to the result.
     */
    private void writeMatch() {
        BinaryDeltaSerialiser.writeMatch(result, matchStart, matchLength);
    }

    /**
     * Buffer for pending inserts.
     */
    private static final class Inserts {
        /**
         * Array of buffers
         */
        private byte[][] buffers = new byte[8][];

        /**
         * Array of offsets and lengths. The first word is the offset, the second the length.
         */
        private long[] offsetsAndLengths = new long[8];

        /**
         * The number of valid buffers
         */
        private int numberOfBuffers;

        /**
         * The total length of all buffers
         */
        private int totalLength;

        /**
         * Add an insertion buffer.
         * <P>
         * @param buffer the buffer
         * @param offset the offset within buffer
         * @param length the length in buffer
         */
        void push(final byte[] buffer, final int offset, final int length) {
            if (numberOfBuffers == buffers.length) {
                grow();
            }
            buffers[numberOfBuffers] = buffer;
            // The offset goes in the high 32 bits and the length in the low 32. Both must be
            // non-negative, or the addition carries into the offset.
            offsetsAndLengths[numberOfBuffers] = (((long) offset) << 32) + length;
            totalLength += length;
            numberOfBuffers++;
        }

        /**
         * Reset the buffer.
         */
        public void reset() {
            numberOfBuffers = 0;
            totalLength = 0;
        }

        /**
         * @return true if there is any valid buffered data.
         */
        public boolean hasData() {
            return numberOfBuffers > 0;
        }

        /**
         * Grow the arrays in the buffer.
         */
        private void grow() {
            // Doubling keeps both arrays the same length, so one index serves both.
            final int newLength = buffers.length << 1;
            buffers = Arrays.copyOf(buffers, newLength);
            offsetsAndLengths = Arrays.copyOf(offsetsAndLengths, newLength);
        }

        /**
         * Write the data in the buffer to an output stream.
         * <P>
         * @param result the output stream
         */
        void flush(IBytesOutputStream result) {
            // Consecutive inserts become one insert element. It has a single length header for the
            // total, followed by each buffer's bytes in order.
            BinaryDeltaSerialiser.writeInsertLength(result, totalLength);
            for (int i = 0; i < numberOfBuffers; ++i) {
                final long offsetAndLength = offsetsAndLengths[i];
                final int offset = (int) (offsetAndLength >> 32);
                final int length = (int) (offsetAndLength);
                BinaryDeltaSerialiser.writeInsertBytes(result, buffers[i], offset, length);
            }
            reset();
        }
    }
}
