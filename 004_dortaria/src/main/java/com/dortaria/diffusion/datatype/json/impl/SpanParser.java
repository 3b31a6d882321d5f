package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.impl.cbor.JacksonContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;
import com.fasterxml.jackson.dataformat.cbor.CBORReadContext;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import net.jcip.annotations.NotThreadSafe;

/**
 * {@link JSONImpl} iterated with support for limiting iterations to an
 * internal byte offset.
 */
@NotThreadSafe
final class SpanParser {

    private final CBORParser parser;

    private final JSONImpl json;

    private StructureAccumulator structure = new RootAccumulator();

    private final Deque<StructureAccumulator> parentStack = new ArrayDeque<>();

    private final int startOffset;

    /**
     * Create a new {@link SpanParser} for the given JSON byte array CBOR value.
     *
     * @param json the {@link JSONImpl} byte array
     */
    SpanParser(JSONImpl json) {
        this.parser = JacksonContext.createCBORParser(json.bytes(), json.offset(), json.length());
        this.json = json;

        // Parser locations are absolute, so this base is subtracted in nextByte to make every
        // reported offset relative to the start of the JSON value.
        this.startOffset = (int) parser.getCurrentLocation().getByteOffset();
    }

    /**
     * Scan forward to the given byte offset, reporting the values found. If
     * the parser is already at or beyond {@code offset} this method does
     * nothing.
     *
     * @param offset the byte offset to scan to
     * @param result receives the values and split structure ends
     * @return change in the height of the structure stack
     * @throws IOException if the data is invalid or cannot be parsed
     */
    public int spanTo(int offset, ResultConsumer result) throws IOException {
        return spanTo(offset, result, false);
    }

    /**
     * Scan forward to the given byte offset, consuming at least one value.
     *
     * @param offset the byte offset to scan to
     * @param result receives the values and split structure ends
     * @return change in the height of the structure stack
     * @throws IOException if the data is invalid or cannot be parsed
     */
    public int spanToNext(int offset, ResultConsumer result) throws IOException {
        return spanTo(offset, result, true);
    }

    /**
     * Each call resumes where the last one stopped. Open structures stay on the stack between
     * calls, so later calls keep the same indexes and keys.
     */
    private int spanTo(int offset, ResultConsumer result, boolean atLeastOne) throws IOException {
        int start = nextByte();

        // Nothing is read here, so the stack height is unchanged.
        if (start >= offset) {
            return 0;
        }

        int lastHeight = parentStack.size();

        boolean consumeFirstValue = atLeastOne;


        int next = start;
        do {
            JsonToken t = parser.nextToken();
            // Forces the whole value to be read, so that the byte offset read next is the end of
            // this token rather than somewhere inside it.
            parser.finishToken();

            int tokenStart = next;
            next = nextByte();

            // End of input: any structure still open means the value was truncated.
            if (t == null) {
                if (!parentStack.isEmpty()) {
                    throw new IOException("Invalid structure");
                }
                break;
            }

            if (t.isScalarValue()) {
                structure.add(next);
                consumeFirstValue = false;
            } else if (t == JsonToken.START_ARRAY) {
                parentStack.addLast(structure);
                // The new structure's pointer is taken from the parent's current index or key
                // before the parent counts it. Construct it straight after the start token,
                // because it reads the new structure's parser context.
                structure = structure.newArray(tokenStart, next);
            } else if (t == JsonToken.START_OBJECT) {
                parentStack.addLast(structure);
                structure = structure.newObject(tokenStart, next);
            } else if (t.isStructEnd()) {
                StructureAccumulator parent = parentStack.removeLast();
                // The structure began before this call started, so its earlier values have already
                // been reported. Report the rest and a split end; the parent then counts it
                // without a byte range.
                if (structure.notEmptyAndSplitBy(start)) {
                    structure.takeAll(result);
                    structure.splitStructureEnd(result);
                    parent.skip();
                    parent.setNextStart(next);
                } else {
                    // Otherwise the whole structure becomes a single value of the parent. It spans
                    // from the parent's next start, which is where the structure began, to here.
                    // The child's pending ranges are dropped.
                    parent.add(next);
                }
                structure = parent;
                consumeFirstValue = false;
            } else {
                assert t == JsonToken.FIELD_NAME;
                // The value's range starts after the key. Forcing one more token ensures a key is
                // never left without its value.
                structure.setNextStart(next);
                consumeFirstValue = true;
            }
        } while (consumeFirstValue || next < offset || nextTokenIsStructEnd(next));

        // Drains pending values from the outermost structure inwards. ArrayDeque iterates from the
        // first element added.
        for (final StructureAccumulator p : parentStack) {
            p.takeAll(result);
        }
        structure.takeAll(result);

        // Positive when this call left structures open, negative when it closed ones opened
        // earlier.
        return parentStack.size() - lastHeight;
    }

    /*
     * Determine whether the current structure ends at the next token, either
     * because it is empty, a break marker follows, or all expected entries
     * have been read.
     */
    private boolean nextTokenIsStructEnd(int next) {
        CBORReadContext context = parser.getParsingContext();
        // Straight after a start token, only an empty definite-length structure ends next.
        if (parser.getCurrentToken().isStructStart()) {
            return context.getExpectedLength() == 0;
        } else {
            // A byte of -1 (0xFF) is the CBOR break that ends an indefinite-length structure. The
            // bounds check stops a read past the value.
            return context.acceptsBreakMarker() && next < json.length() && json.bytes()[json.offset() + next] == -1
                    || context.getEntryCount() == context.getExpectedLength();
        }
    }

    /**
     * The next byte (relative to the {@link JSONImpl} offset) in the byte array.
     *
     * @return the byte offset
     */
    public int nextByte() {
        return (int) parser.getCurrentLocation().getByteOffset() - startOffset;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder((parentStack.size() + 1) * 20);
        result.append(getClass().getSimpleName());
        result.append(" next=").append(nextByte());
        result.append(" [");
        for (final StructureAccumulator x : parentStack) {
            result.append(x).append(',');
        }
        result.append(structure);
        result.append(']');
        return result.toString();
    }

    private interface StructureAccumulator {

        void add(int nextOffset) throws IOException;

        void setNextStart(int nextOffset);

        void skip();

        void takeAll(ResultConsumer result) throws IOException;

        boolean notEmptyAndSplitBy(int offset);

        void splitStructureEnd(ResultConsumer result);

        StructureAccumulator newArray(int start, int next)
            throws IOException;

        StructureAccumulator newObject(int start, int next)
            throws IOException;

    }

    /**
     * accumulated counts ranges not yet reported. total counts every value in the structure,
     * including reported and split ones, so it is the index of the next value.
     */
    private abstract class AbstractAccumulator implements StructureAccumulator {

        private final JSONPointer base;

        private final int startOffset;

        private int accumulated = 0;

        private int total = 0;

        private long[] tokenRange;

        private int nextOffset;

        private final boolean expectBreak;

        protected AbstractAccumulator(
            JSONPointer base, int start, int next, boolean expectBreak) {
            this.base = base;
            this.startOffset = start;
            this.nextOffset = next;
            this.expectBreak = expectBreak;
        }

        @Override
        public final ArrayAccumulator newArray(int start, int next)
            throws IOException {
            return new ArrayAccumulator(currentPointer(base, total), start, next);
        }

        @Override
        public final ObjectAccumulator newObject(int start, int next)
            throws IOException {
            return new ObjectAccumulator(currentPointer(base, total), start, next);
        }

        @Override
        public final boolean notEmptyAndSplitBy(int offset) {
            // strictly less than to avoid splitting when value == offset
            return startOffset < offset && total != 0;
        }

        @Override
        public void add(int nextOffset) throws IOException {
            // Ranges are kept in a doubling array that starts with 16 slots.
            if (tokenRange == null) {
                tokenRange = new long[16];
            } else if (accumulated == tokenRange.length) {
                tokenRange = Arrays.copyOfRange(tokenRange, 0, accumulated * 2);
            }
            // The range runs from the end of the previous value, or the start set after a key, to
            // the end of this one.
            tokenRange[accumulated] = rangeToLong(this.nextOffset, nextOffset);
            this.nextOffset = nextOffset;
            accumulated++;
            total++;
        }

        @Override
        public final void setNextStart(int offset) {
            this.nextOffset = offset;
        }

        @Override
        public final void skip() {
            total++;
            accumulated = 0;
        }

        @Override
        public final void takeAll(ResultConsumer result) throws IOException {
            int next = total;
            // Index of the first pending value. For example, total 5 with 2 accumulated reports
            // indexes 3 and 4.
            int begin = next - accumulated;
            for (int i = 0; i < accumulated; i++) {
                long range = tokenRange[i];
                int rangeStart = (int) range;
                int rangeEnd = (int) (range >> 32);
                take(result, base, begin, begin + i, rangeStart, rangeEnd - rangeStart);
            }
            this.accumulated = 0;
        }

        protected abstract JSONPointer currentPointer(JSONPointer base, int total)
            throws IOException;

        protected abstract void take(
            ResultConsumer result,
            JSONPointer base,
            int firstAccumulatedIndex, int index, int start, int length)
            throws IOException;

        protected final int accumulated() {
            return accumulated;
        }

        protected final int total() {
            return total;
        }

        @Override
        public final void splitStructureEnd(ResultConsumer result) {
            // An indefinite-length structure ends with a one-byte break, which is counted in the
            // length.
            int length = this.nextOffset - this.startOffset + (expectBreak ? 1 : 0);
            result.splitStructureEnd(this.base, this.total, this.startOffset, length);
        }

        @Override
        public final String toString() {
            return base.toString();
        }

    }

    private static long rangeToLong(int start, int end) {
        // Packs start into the low 32 bits and end into the high 32 bits. For example, start 3 and
        // end 7 decode to a length of 4. Both must be non-negative, or the sign would spill into
        // the end.
        return (long) start + ((long) end << 32);
    }

    private final class RootAccumulator extends AbstractAccumulator {

        RootAccumulator() {
            super(JSONPointer.ROOT, -1, 0, false);
        }

        @Override
        protected void take(ResultConsumer result, JSONPointer base, int firstAccumulatedIndex, int index, int start, int length) throws IOException {
            // Any second top-level value makes the input invalid, even after the first has been
            // reported.
            if (total() > 1) {
                throw new IOException("Invalid JSON: multiple values found");
            }
            result.accept(base, start, length);
        }

        @Override
        public JSONPointer currentPointer(JSONPointer base, int total) {
            return base;
        }

    }

    private final class ArrayAccumulator extends AbstractAccumulator {

        ArrayAccumulator(JSONPointer pointer, int start, int next) {
            super(pointer, start, next, !parser.getParsingContext().hasExpectedLength());
        }

        @Override
        protected void take(
            ResultConsumer result,
            JSONPointer base,
            int firstAccumulatedIndex, int index, int start, int length) {
            result.accept(base.withIndex(index), start, length);
        }

        @Override
        public JSONPointer currentPointer(JSONPointer base, int total) {
            return base.withIndex(total);
        }

    }

    private final class ObjectAccumulator extends AbstractAccumulator {

        private String[] keys;

        ObjectAccumulator(JSONPointer pointer, int start, int next) {
            super(pointer, start, next, !parser.getParsingContext().hasExpectedLength());
        }

        @Override
        public void add(int tokenEnd) throws IOException {
            int c = accumulated();
            if (keys == null) {
                assert c == 0;
                keys = new String[16];
            } else if (c == keys.length) {
                keys = Arrays.copyOfRange(keys, 0, c * 2);
            }
            // Keys are held in step with the range slots and are reset by takeAll, so take indexes
            // them relative to the first pending value.
            keys[c] = parser.getCurrentName();
            super.add(tokenEnd);
        }

        @Override
        protected void take(ResultConsumer result, JSONPointer base, int firstAccumulatedIndex, int index, int start, int length) {
            result.accept(base.withKey(keys[index - firstAccumulatedIndex]), start, length);
        }

        @Override
        public JSONPointer currentPointer(JSONPointer base, int total) throws IOException {
            // At a start token the parser reports the key of the structure being opened.
            return base.withKey(parser.getCurrentName());
        }

    }

    /**
     * Result consumer for receiving parsed span values.
     */
    public interface ResultConsumer {

        /**
         * Called when a new value is parsed.
         *
         * @param base pointer to the value
         * @param start start of the value within the json
         * @param length length of the value within the json
         */
        void accept(JSONPointer base, int start, int length);

        void splitStructureEnd(JSONPointer base, int total, int start, int length);

    }

}
