/*
 * Walks a CBOR-encoded JSON value token by token and builds a map from a JSON pointer for every
 * nested value, scalars and containers alike, to a JSONImpl over a slice of the same bytes.
 * destructure drives a Jackson CBORParser, and handleToken pushes the current accumulator on a
 * stack when an array or object opens and pops it when that structure ends. Each accumulator
 * buffers its children's byte ranges, packed into longs. takeAll then flushes them into the shared
 * map under pointers built from array indexes or object keys. All offsets are relative to the
 * start of this JSON slice.
 */
package com.dortaria.diffusion.datatype.json.impl;

import static com.dortaria.diffusion.datatype.impl.cbor.JacksonContext.createCBORParser;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_ARRAY;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;

import com.dortaria.diffusion.datatype.json.JSON;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;
import com.fasterxml.jackson.dataformat.cbor.CBORReadContext;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import net.jcip.annotations.NotThreadSafe;

/**
 * Walks a root JSON instance and expands it to all substructures.
 *<p>
 * The result is a map of JSON pointers to JSON instances corresponding to each
 * nested structure (including scalar values) within the root JSON.
 *
 */
@NotThreadSafe
final class DestructuringParser {

    private final CBORParser parser;

    private final JSONImpl json;

    /**
     * Accumulator for the innermost open container; before any structure opens it is the root
     * accumulator at the ROOT pointer.
     */
    private StructureAccumulator structure = new RootAccumulator();

    /**
     * Enclosing accumulators, outermost first; a non-empty stack when input runs out means an
     * unclosed structure.
     */
    private final Deque<StructureAccumulator> parentStack = new ArrayDeque<>();

    private final JSONPointerMap<JSON> pointerMap = new JSONPointerMap<>();

    private final int startOffset;

    DestructuringParser(JSONImpl json) {

        this.parser = createCBORParser(json.bytes(), json.offset(), json.length());
        this.json = json;
        // Subtracted in nextByte so that offsets are relative to this JSON value, wherever the
        // parser starts counting.
        this.startOffset = (int) parser.getCurrentLocation().getByteOffset();
    }

    /**
     * Invoke destructuring.
     *
     * @return a map of JSON pointer keys to {@link JSON} instances
     * @throws IOException
     *             if there is a problem reading the JSON
     */
    public JSONPointerMap<JSON> destructure() throws IOException {

        int next;
        do {
            final JsonToken token = parser.nextToken();
            // Makes the parser consume the whole token, such as a string's content, so the byte
            // offset read next is the end of that token.
            parser.finishToken();
            if (token == null) {
                if (!parentStack.isEmpty()) {
                    throw new IOException("Invalid structure");
                }
                break;
            }

            next = nextByte();
            handleToken(next, token);
        } while (next < json.length() || nextTokenIsStructEnd(next));

        // Flushes entries still buffered in any enclosing accumulators and in the current one.
        for (StructureAccumulator p : parentStack) {
            p.takeAll(pointerMap);
        }
        structure.takeAll(pointerMap);
        return pointerMap;
    }

    private void handleToken(int next, JsonToken token) throws IOException {
        // A scalar spans from the accumulator's nextOffset, the end of the previous sibling or the
        // point after a field name, up to the end of this token.
        if (token.isScalarValue()) {
            structure.add(next);
        }
        else if (token == START_ARRAY) {
            parentStack.addLast(structure);
            // The child's pointer comes from the parent's current position, and its first element
            // will start just after the opening marker.
            structure = structure.newArray(next);
        }
        else if (token == START_OBJECT) {
            parentStack.addLast(structure);
            structure = structure.newObject(next);
        }
        else if (token.isStructEnd()) {
            // Flushes the finished child's buffered entries, then records the whole container as
            // one entry in the parent, from the parent's nextOffset up to just past the end.
            final StructureAccumulator parent = parentStack.removeLast();
            if (structure.notEmpty()) {
                structure.takeAll(pointerMap);
            }
            parent.add(next);
            structure = parent;
        }
        else {
            assert token == FIELD_NAME;
            // Moves the start of the coming value past the field name, so key bytes are not part
            // of the value's slice.
            structure.setNextStart(next);
        }
    }

    /**
     * For an empty container the structure start is also its end; for example, a definite-length
     * array holding two items has no terminator, so after its second item the entry count equals
     * the expected length (2 == 2) and the loop goes on to fetch END_ARRAY. A byte of -1 is the
     * CBOR break code 0xFF as a signed Java byte.
     */
    private boolean nextTokenIsStructEnd(int next) {
        final CBORReadContext context = parser.getParsingContext();
        if (parser.getCurrentToken().isStructStart()) {
            // Empty object or array
            return context.getExpectedLength() == 0;
        }
        else {
            // We're at the end of a structure if we're in an indefinite
            // length context and the next byte is the break marker, or if
            // all expected entries of a definite length context have been read
            return context.acceptsBreakMarker()
                && next < json.length()
                && json.bytes()[json.offset() + next] == -1
                || context.getEntryCount() == context.getExpectedLength();
        }
    }

    /**
     * Returns the offset of the next byte to be parsed.
     *
     * @return the offset of the next byte being parsed
     */
    public int nextByte() {
        return (int) parser.getCurrentLocation().getByteOffset() - startOffset;
    }

    @Override
    public String toString() {
        // The capacity is a rough guess of 20 characters per accumulator.
        final StringBuilder result = new StringBuilder((parentStack.size() + 1) * 20);
        result.append(getClass().getSimpleName());
        result.append(" next=").append(nextByte());
        result.append(" [");
        for (StructureAccumulator x : parentStack) {
            result.append(x).append(',');
        }
        result.append(structure);
        result.append(']');
        return result.toString();
    }

    private interface StructureAccumulator {

        void add(int next) throws IOException;

        void setNextStart(int next);

        void skip();

        void takeAll(JSONPointerMap<JSON> result) throws IOException;

        boolean notEmpty();

        StructureAccumulator newArray(int next) throws IOException;

        StructureAccumulator newObject(int next) throws IOException;

    }

    private abstract class AbstractAccumulator implements StructureAccumulator {

        /**
         * Pointer of the container this accumulator collects; children's pointers are built from
         * it.
         */
        private final JSONPointer base;

        /**
         * Entries buffered since the last takeAll; the keys and tokenRange slots run from 0 to
         * this count.
         */
        private int accumulated = 0;

        /**
         * Entries added over the container's whole life; it is never reset, so it gives the next
         * child's array index.
         */
        private int total = 0;

        private long[] tokenRange;

        /**
         * Start offset of the next child, advanced to each added entry's end or set by
         * setNextStart.
         */
        private int nextOffset;

        protected AbstractAccumulator(JSONPointer base, int next) {
            this.base = base;
            this.nextOffset = next;
        }

        @Override
        public final ArrayAccumulator newArray(int next) throws IOException {
            return new ArrayAccumulator(currentPointer(base, total), next);
        }

        @Override
        public final ObjectAccumulator newObject(int next) throws IOException {
            return new ObjectAccumulator(currentPointer(base, total), next);
        }

        @Override
        public final boolean notEmpty() {
            return total != 0;
        }

        @Override
        public void add(int next) throws IOException {
            // The buffer starts at 16 slots and doubles when full; each entry spans [nextOffset,
            // next), and next then becomes the start of the following sibling.
            if (tokenRange == null) {
                tokenRange = new long[16];
            }
            else if (accumulated == tokenRange.length) {
                tokenRange = Arrays.copyOfRange(tokenRange, 0, accumulated * 2);
            }
            tokenRange[accumulated] = rangeToLong(nextOffset, next);
            nextOffset = next;
            ++accumulated;
            ++total;
        }

        @Override
        public final void setNextStart(int offset) {
            nextOffset = offset;
        }

        @Override
        public final void skip() {
            ++total;
            accumulated = 0;
        }

        @Override
        public final void takeAll(JSONPointerMap<JSON> result) throws IOException {
            final int next = total;
            // Index of the first buffered entry, since earlier ones were already flushed; for
            // example, with total 5 and accumulated 2 the entries get indexes 3 and 4.
            final int begin = next - accumulated;
            for (int i = 0; i < accumulated; ++i) {
                final long range = tokenRange[i];
                // The low 32 bits hold the start and the high 32 bits the end, so the length is
                // end minus start.
                final int rangeStart = (int) range;
                final int rangeEnd = (int) (range >> 32);
                take(result, base, begin, begin + i, rangeStart, rangeEnd - rangeStart);
            }
            accumulated = 0;
        }

        protected abstract JSONPointer currentPointer(JSONPointer base, int total) throws IOException;

        protected abstract void take(
            JSONPointerMap<JSON> result,
            JSONPointer base,
            int firstAccumulatedIndex,
            int index,
            int start,
            int length)
            throws IOException;

        protected final int accumulated() {
            return accumulated;
        }

        protected final int total() {
            return total;
        }

        @Override
        public final String toString() {
            return base.toString();
        }

    }

    /**
     * Packs the start into the low 32 bits and the end into the high 32; for example, start 3 and
     * end 10 give (10 << 32) + 3. This works because offsets are non-negative ints, so adding the
     * start never carries into the end.
     */
    private static long rangeToLong(int start, int end) {
        return start + ((long) end << 32);
    }

    private final class RootAccumulator extends AbstractAccumulator {

        RootAccumulator() {
            super(JSONPointer.ROOT, 0);
        }

        @Override
        protected void take(
            JSONPointerMap<JSON> result,
            JSONPointer base,
            int firstAccumulatedIndex,
            int index,
            int start,
            int length)
            throws IOException {

            // Every top-level value increments total, so a second one makes it 2 and is rejected.
            if (total() > 1) {
                throw new IOException("Invalid JSON: multiple values found");
            }
            result.put(base, new JSONImpl(json.toByteArrayInternal(), start, length));
        }

        @Override
        public JSONPointer currentPointer(JSONPointer base, int total) {
            return base;
        }
    }

    private final class ArrayAccumulator extends AbstractAccumulator {

        ArrayAccumulator(JSONPointer pointer, int next) {
            super(pointer, next);
        }

        @Override
        protected void take(
            JSONPointerMap<JSON> result,
            JSONPointer base,
            int firstAccumulatedIndex,
            int index,
            int start,
            int length) {

            result.put(
                base.withIndex(index),
                new JSONImpl(json.toByteArrayInternal(), start, length));
        }

        @Override
        public JSONPointer currentPointer(JSONPointer base, int total) {
            // total equals the number of children so far, so a container opening after two
            // elements gets index 2.
            return base.withIndex(total);
        }

    }

    private final class ObjectAccumulator extends AbstractAccumulator {

        /**
         * Keys parallel to tokenRange, with slots indexed by the count of entries buffered since
         * the last flush.
         */
        private String[] keys;

        ObjectAccumulator(JSONPointer pointer, int next) {
            super(pointer, next);
        }

        @Override
        public void add(int tokenEnd) throws IOException {
            final int c = accumulated();
            if (keys == null) {
                assert c == 0;
                keys = new String[16];
            }
            else if (c == keys.length) {
                keys = Arrays.copyOfRange(keys, 0, c * 2);
            }
            // Stores the name the parser reports as the entry ends, in the same slot as its range.
            keys[c] = parser.getCurrentName();
            super.add(tokenEnd);
        }

        @Override
        protected void take(
            JSONPointerMap<JSON> result,
            JSONPointer base,
            int firstAccumulatedIndex,
            int index,
            int start,
            int length) {

            // total keeps growing across flushes while the keys buffer restarts at 0, so
            // subtracting the first buffered index finds this entry's slot.
            result.put(
                base.withKey(keys[index - firstAccumulatedIndex]),
                new JSONImpl(json.toByteArrayInternal(), start, length));
        }

        @Override
        public JSONPointer currentPointer(JSONPointer base, int total) throws IOException {
            // A nested container inside an object is keyed by the field name the parser reports as
            // the container opens.
            return base.withKey(parser.getCurrentName());
        }

    }

}
