package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaImpl;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Binary delta containing a composition of other deltas.
 */
@NotThreadSafe
public final class CompositeBinaryDelta implements InternalBinaryDelta {

    /**
     * Compose multiple deltas.
     *
     * @param deltas the list of deltas
     *
     * @return the composed delta
     */
    public static InternalBinaryDelta compose(
        List<? extends InternalBinaryDelta> deltas) {
        // An empty list composes to the no-change delta, so the private overload is only ever
        // called with a length of at least one.
        if (deltas.isEmpty()) {
            return BinaryDeltas.NO_CHANGE;
        }

        return compose(deltas, 0, deltas.size());
    }

    private static InternalBinaryDelta compose(List<? extends InternalBinaryDelta> deltas,
                                               int offset, int length) {
        if (length == 1) {
            return deltas.get(offset);
        }

        // Halving builds a balanced tree of composites, so nesting depth grows as log n rather
        // than n. For five deltas, the left half takes two and the right takes three.
        int leftLength = length >> 1;
        InternalBinaryDelta left = compose(deltas, offset, leftLength);
        InternalBinaryDelta right = compose(deltas, offset + leftLength, length - leftLength);
        return compose(left, right);
    }

    /**
     * Compose a delta for two deltas where the first can be applied to a
     * value, yielding a new value, to which the second can then be applied.
     *
     * @param earlier the earlier delta
     * @param later the later delta
     *
     * @return the composed delta
     */
    public static InternalBinaryDelta compose(
        InternalBinaryDelta earlier, InternalBinaryDelta later) {
        // Dropping a no-change side means a composite is only built when both sides change, which
        // is why hasChanges always returns true.
        if (!earlier.hasChanges()) {
            return later;
        }
        if (!later.hasChanges()) {
            return earlier;
        }

        return new CompositeBinaryDelta(earlier, later);
    }

    private final InternalBinaryDelta earlier;
    private final InternalBinaryDelta later;

    private CompositeBinaryDelta(InternalBinaryDelta earlier, InternalBinaryDelta later) {
        this.earlier = earlier;
        this.later = later;
    }

    @Override
    public boolean hasChanges() {
        return true;
    }

    @Override
    public int length() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IBytes toIBytes() {
        return compress().toIBytes();
    }

    @Override
    public void write(OutputStream out) throws IOException {
        compress().write(out);
    }

    /**
     * @return the delta in its encoded form
     */
    public BinaryDeltaImpl compress() {
        // A composite has no encoded form of its own. Running its parser through the compressor
        // yields a flat delta.
        return BinaryDeltaParserCompressor.compress(createParser());
    }

    @Override
    public <V, C extends ArrayBytes> V patch(C object, ValueFactory<V> valueFactory) {
        final byte[] bytes =
            apply(new ArrayIBytes(object.bytes(), object.offset(), object.length())).toByteArray();
        return valueFactory.create(bytes, 0, bytes.length);
    }

    /**
     * @param oldValue the value to apply the delta to
     * @return the new value
     */
    public IBytes apply(ArrayIBytes oldValue) {
        IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        BinaryDeltaParser parser = createParser();
        BinaryDeltaParser.MatchConsumer copyRange;
        do {
            copyRange = (start, length) -> copyRange(out, oldValue, start, length);
        } while (parser.next(copyRange, out::write));
        return out.toIBytes();
    }

    private static void copyRange(IBytesOutputStream out, ArrayIBytes value, int start,
                                  int length) {
        try {
            // Match ranges are relative to the value's start within its backing array. A range
            // beyond the value means the delta does not fit it.
            out.write(value.bytes(), value.offset() + start, length);
        } catch (IndexOutOfBoundsException e) {
            throw new InvalidDataException(e);
        }
    }

    @Override
    public BinaryDeltaParser createParser() {
        return new CompositeBinaryDeltaParser();
    }

    /**
     * Object in which parser automaton state can be stored.
     */
    private static class ParserState {
        /**
         * Positional offset to be applied to indexes in delta 'b'.
         */
        protected int offset;

        /**
         * Start of the range within delta 'a' that the current match
         * overlaps, or -1 if there is no match in progress.
         */
        protected int aMatchStart = -1;

        /**
         * End of range within delta 'a' of the current match.
         */
        protected int aMatchEnd;

        /**
         * Bytes that are being inserted by delta 'a'.
         */
        protected byte[] aInsertBytes;

        /**
         * Start offset of bytes being inserted by delta 'a'.
         */
        protected int aInsertOffset;

        /**
         * Length of bytes being inserted by delta 'a'.
         */
        protected int aInsertLength;

        /**
         * Start of the range within delta 'b' that the current match
         * overlaps, -1 if there is no match, or {@link Integer#MAX_VALUE}
         * if there are no more matches.
         */
        protected int bMatchStart = -1;

        /**
         * End of range within delta 'b' that the current match overlaps.
         */
        protected int bMatchEnd;

        /**
         * Update this state from another.
         *
         * @param other the object from which to copy
         */
        protected final void copyFrom(ParserState other) {
            offset = other.offset;
            aMatchStart = other.aMatchStart;
            aMatchEnd = other.aMatchEnd;
            aInsertBytes = other.aInsertBytes;
            aInsertOffset = other.aInsertOffset;
            aInsertLength = other.aInsertLength;
            bMatchStart = other.bMatchStart;
            bMatchEnd = other.bMatchEnd;
        }
    }

    /**
     * Parser for composite deltas.
     * <p/>
     * Inserts reported by the later parser 'b' go directly to the caller's
     * callback. A match reported by parser 'b' is recorded, and parser 'a'
     * is then queried with its own callbacks to find the 'a' match or insert
     * that the 'b' match overlaps, which is reported to the caller.
     * <p/>
     * Delta 'a' is therefore not parsed until delta 'b' has been parsed to
     * the start of a match.
     */
    @NotThreadSafe
    private final class CompositeBinaryDeltaParser extends ParserState implements BinaryDeltaParser {
        private BinaryDeltaParser earlierParser; // lazily created
        private final BinaryDeltaParser laterParser =
            later.createParser();

        private BinaryDeltaParser ensureA() {
            if (earlierParser == null) {
                earlierParser = earlier.createParser();
            }
            return earlierParser;
        }

        @Override
        public boolean next(MatchConsumer onMatch, InsertConsumer onInsert) {
            // A pending 'b' match is resolved before 'b' is advanced again. findMatchB returns
            // true only when 'b' reported an insert, which needs nothing from 'a'.
            if (bMatchStart < 0 && findMatchB(onInsert)) {
                // the later delta reported an insert directly to the caller
                return true;
            }
            if (bMatchStart == Integer.MAX_VALUE) {
                return false;
            }

            // Finish the current 'a' match or insert before advancing 'a'. Each returns false once
            // the pending 'b' match starts past it.
            if ((aMatchStart >= 0 && continueMatchA(onMatch)) ||
                (aInsertBytes != null && continueInsertA(onInsert))) {
                return true;
            }

            if (ensureA().next(
                (start, length) -> beginMatchA(start, length, onMatch),
                (bytes, offset, length) -> beginInsertA(bytes, offset, length, onInsert))) {
                return true;
            }

            // 'a' is exhausted while 'b' still copies from its output, so 'b' refers to bytes that
            // 'a' never produced.
            assert bMatchStart >= 0;
            throw new InvalidDataException("Deltas do not compose");
        }

        private void beginMatchA(int start, int length, MatchConsumer onMatch) {
            assert aInsertBytes == null;
            // offset maps a position in the output of 'a' to a position in the old value. With
            // aMatchEnd 0 and an 'a' match starting at 5, 'b' position 0 maps to old position 5.
            offset += start - aMatchEnd;
            aMatchStart = start;
            aMatchEnd = start + length;
            continueMatchA(onMatch);
        }

        private boolean continueMatchA(MatchConsumer onMatch) {
            assert aMatchStart >= 0 && bMatchStart >= 0;

            final int translatedBMatchStart = bMatchStart + offset;

            // The pending 'b' match begins after this 'a' match ends, so 'a' must be advanced.
            if (translatedBMatchStart >= aMatchEnd) {
                aMatchStart = -1;
                return false;
            }

            final int bMatchLength = bMatchEnd - bMatchStart;

            if (translatedBMatchStart + bMatchLength <= aMatchEnd) {
                // used in full
                onMatch.accept(translatedBMatchStart, bMatchLength);
                bMatchStart = -1;
                // This keeps the 'a' match open at its next unconsumed position, so a following
                // 'b' match can use the rest.
                aMatchStart = translatedBMatchStart + bMatchLength;
            } else {
                // Emit the overlapping part and carry the rest of the 'b' match into whatever 'a'
                // reports next.
                final int splitLength = aMatchEnd - translatedBMatchStart;
                onMatch.accept(translatedBMatchStart, splitLength);
                bMatchStart += splitLength;
                aMatchStart = -1;
            }
            return true;
        }

        private void beginInsertA(byte[] bytes, int bytesOffset, int length,
                                  InsertConsumer onInsert) {
            assert aMatchStart < 0;
            aInsertBytes = bytes;
            aInsertOffset = bytesOffset;
            aInsertLength = length;
            continueInsertA(onInsert);
        }

        private boolean continueInsertA(InsertConsumer onInsert) {
            assert aInsertBytes != null && bMatchStart >= 0;

            // This counts the bytes of the insert already consumed. aMatchEnd is where the output
            // of 'a' stood, in old-value terms, when the insert began. After an 'a' match ending
            // at 15 with offset 5, 'b' position 10 gives 0.
            final int inserted = bMatchStart + offset - aMatchEnd;
            final int remaining = aInsertLength - inserted;

            if (remaining <= 0) {
                insertAComplete();
                return false;
            }

            final int firstByte = aInsertOffset + inserted;

            final int bMatchLength = bMatchEnd - bMatchStart;

            if (bMatchLength <= remaining) {
                // used in full
                onInsert.accept(aInsertBytes, firstByte, bMatchLength);
                bMatchStart = -1;
                if (bMatchLength == remaining) {
                    insertAComplete();
                }
            } else {
                onInsert.accept(aInsertBytes, firstByte, remaining);
                bMatchStart += remaining;
                insertAComplete();
            }

            return true;
        }

        private void insertAComplete() {
            aInsertBytes = null;
            // Inserted bytes have no counterpart in the old value, so later 'b' positions shift
            // back by the insert length. With offset 5 and a 3-byte insert, offset becomes 2 and
            // 'b' position 13 maps to 15.
            offset -= aInsertLength;
        }

        private boolean findMatchB(InsertConsumer onInsert) {
            if (!laterParser.next(this::onMatch, onInsert)) {
                // MAX_VALUE marks 'b' as finished, so next returns false without calling 'b'
                // again.
                bMatchStart = Integer.MAX_VALUE;
                return false;
            }
            // onMatch sets bMatchStart, so it stays negative only when 'b' reported an insert.
            return bMatchStart < 0;
        }

        private void onMatch(int start, int length) {
            bMatchStart = start;
            bMatchEnd = start + length;
        }

        @Override
        public Mark mark() {
            // The earlier parser may not exist yet, and a null mark records that.
            Mark m = new Mark(earlierParser != null ? earlierParser.mark() : null, laterParser.mark());
            m.copyFrom(this);
            return m;
        }

        @Override
        public void reset(Object mark) {
            Mark m = (Mark) mark;
            copyFrom(m);
            if (m.earlierMark != null) {
                earlierParser.reset(m.earlierMark);
            } else {
                // The mark predates creation of the earlier parser, so drop it and let it be
                // recreated from the start.
                earlierParser = null;
            }
            laterParser.reset(m.laterMark);
        }
    }

    @Immutable
    private static final class Mark extends ParserState {
        private final Object earlierMark;
        private final Object laterMark;

        Mark(Object earlierMark, Object laterMark) {
            this.earlierMark = earlierMark;
            this.laterMark = laterMark;
        }
    }
}
