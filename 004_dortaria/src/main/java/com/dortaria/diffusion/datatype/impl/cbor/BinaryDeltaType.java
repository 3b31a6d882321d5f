/*
 * Computes, applies and serialises binary deltas for values held as byte ranges. diff runs a Myers
 * diff of old against new and feeds its matches and inserts through an edit script that merges
 * neighbouring operations when that encodes smaller. Each operation is then written as CBOR: a
 * start and a length for a copy, or a byte string for new bytes. The encoded size is charged
 * against the new value's length, and when that budget runs out the delta carries the whole new
 * value instead. apply patches an old value, except that a no-change delta returns the old value
 * itself.
 */
package com.dortaria.diffusion.datatype.impl.cbor;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.diff.BinaryDiff;
import com.dortaria.diffusion.datatype.diff.MyersBinaryDiff;
import com.dortaria.diffusion.datatype.internal.ArrayBytes;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link BinaryDeltaType} operates on {@link ArrayBytes} values.
 *
 *
 * @param <V> The value type.
 * @param <C> The internal byte representation of the value type.
 */
@Immutable
public final class BinaryDeltaType<V, C extends ArrayBytes>
    implements DeltaType<V, BinaryDelta> {

    /**
     * Builds result values from patched bytes in apply and from raw bytes in readValue.
     */
    private final InternalBinaryDelta.ValueFactory<V> valueFactory;

    /**
     * Constructor.
     *
     * @param valueFactory
     *            to construct from byte array.
     */
    public BinaryDeltaType(InternalBinaryDelta.ValueFactory<V> valueFactory) {
        this.valueFactory = valueFactory;
    }

    @Override
    public String getName() {
        return "binary";
    }

    @Override
    public InternalBinaryDelta diff(V oldValue, V newValue) {
        C oldInternal = internal(oldValue);
        C newInternal = internal(newValue);
        // Each call gets its own DeltaBuilder, whose budget and output belong to that call only.
        return new DeltaBuilder(oldInternal, newInternal).build();
    }

    @Override
    public V apply(V oldValue, BinaryDelta delta) {
        // A delta without changes returns the very same oldValue object, not a patched copy.
        if (!delta.hasChanges()) {
            return oldValue;
        }
        // These casts throw ClassCastException for delta or value implementations other than the
        // internal ones.
        InternalBinaryDelta internalDelta = internalDelta(delta);
        C internalValue = internal(oldValue);
        return internalDelta.patch(internalValue, valueFactory);
    }

    @Override
    public BinaryDelta noChange() {
        return BinaryDeltaImpl.NO_CHANGE;
    }

    @Override
    public boolean isValueCheaper(V value, BinaryDelta delta) {
        // Compares encoded sizes, and equal sizes favour sending the value. For a replacement
        // delta holding this same value, the header makes the delta longer, so the value is
        // chosen.
        return internal(value).length() <= internalDelta(delta).length();
    }

    @Override
    public void writeDelta(BinaryDelta delta, OutputStream out) throws IOException {
        internalDelta(delta).write(out);
    }

    @Override
    public BinaryDeltaImpl readDelta(byte[] in, int offset, int length) {
        return new BinaryDeltaImpl(in, offset, length);
    }

    @Override
    public BinaryDeltaImpl readDelta(byte[] in) {
        return readDelta(in, 0, in.length);
    }

    @SuppressWarnings("unchecked")
    public C readValue(byte[] bytes, int offset, int length) {
        return (C) valueFactory.create(bytes, offset, length);
    }


    public static boolean isReplacement(Object delta) {
        return delta instanceof ReplacementBinaryDelta;
    }

    @SuppressWarnings("unchecked")
    private InternalBinaryDelta internalDelta(BinaryDelta delta) {
        return (InternalBinaryDelta) delta;
    }

    @SuppressWarnings("unchecked")
    private C internal(V value) {
        return (C) value;
    }

    /**
     * Builds a new diff with internal a {@link CBORGenerator}
     */
    private final class DeltaBuilder {
        private final C oldValue;
        private final C newValue;
        /**
         * Stays null until the first operation is written, which lets build tell an empty edit
         * list from one that was written.
         */
        private IBytesOutputStream out;
        private CBORGenerator generator;
        /**
         * Bytes still allowed for the encoding; starts at the new value's length.
         */
        private int spaceBudget;

        DeltaBuilder(C oldValue, C newValue) {
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.spaceBudget = newValue.length();
        }

        private CBORGenerator getGenerator() {
            if (generator == null) {
                out = new IBytesOutputStreamImpl();
                generator = JacksonContext.createCborGenerator(out);
            }
            return generator;
        }

        InternalBinaryDelta build() {
            // REPLACE yields a delta carrying the whole new value, and NO_CHANGE yields the shared
            // one-byte delta. Any other result means the script wrote its operations, which are
            // returned as the closed generator's bytes.
            switch (MyersBinaryDiff.threadLocal().diff(oldValue.bytes(), oldValue.offset(),
                oldValue.length(), newValue.bytes(), newValue.offset(), newValue.length(),
                new Script())) {

            case REPLACE:
                return new ReplacementBinaryDelta(newValue);

            case NO_CHANGE:
                return BinaryDeltaImpl.NO_CHANGE;

            default:
                try {
                    // Nothing was ever written, so the delta is empty, with length zero.
                    if (generator == null) {
                        return readDelta(new byte[] {}, 0, 0);
                    }
                    // Closing flushes the generator's buffered bytes into out; the generator
                    // leaves out itself open, so its bytes can still be read.
                    generator.close();
                    byte[] bytes = out.toByteArray();
                    return readDelta(bytes, 0, bytes.length);
                }
                catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }

        /**
         * Reaching zero counts as blown, so an encoding exactly as long as the new value is also
         * replaced. Example: for a 10-byte new value, one insert of 9 bytes costs 9+1 = 10, which
         * leaves 0, so the diff becomes a replacement.
         */
        private boolean blowsBudget(int cost) {
            spaceBudget -= cost;
            return spaceBudget <= 0;
        }

        /**
         * Buffers one pending operation, with pendingStart -1 meaning none, and writes it only
         * when the next operation cannot be merged in, or at close.
         */
        private class Script implements BinaryDiff.EditScript {

            private int pendingStart = -1;
            private int pendingLength;
            private boolean pendingInsert;

            @Override
            public BinaryDiff.Result match(int aStart, int length) {
                // A match right after a pending insert is absorbed when resending its bytes costs
                // no more than a copy; the insert range in the new value then grows by the match
                // length.
                if (pendingInsert && pendingStart != -1 && conflatableMatch(aStart, length, pendingLength)) {
                    pendingLength += length;
                    return BinaryDiff.Result.SUCCESS;
                }
                else {
                    return process(false, aStart, length);
                }
            }

            @Override
            public BinaryDiff.Result insert(int bStart, int length) {
                // The reverse merge turns a pending match into part of the insert, whose range now
                // starts pendingLength bytes before bStart so that it also covers the matched
                // bytes. Example: with a 2-byte match pending, an insert of 5 bytes at bStart 40
                // becomes an insert of 7 bytes at 38.
                if (!pendingInsert && pendingStart != -1 && conflatableMatch(pendingStart, pendingLength, length)) {
                    pendingStart = bStart - pendingLength;
                    pendingLength += length;
                    pendingInsert = true;
                    return BinaryDiff.Result.SUCCESS;
                }
                else {
                    return process(true, bStart, length);
                }
            }

            private BinaryDiff.Result process(boolean insert, int start, int length) {

                // A REPLACE from writing the previous operation stops the script before the new
                // operation is buffered.
                BinaryDiff.Result r = flush();

                if (r != BinaryDiff.Result.SUCCESS) {
                    return r;
                }

                pendingInsert = insert;
                pendingStart = start;
                pendingLength = length;

                return BinaryDiff.Result.SUCCESS;
            }

            @Override
            public BinaryDiff.Result close() {
                // Writes the last pending operation, which would otherwise be lost.
                return flush();
            }

            private BinaryDiff.Result flush() {

                if (pendingStart == -1) {
                    return BinaryDiff.Result.SUCCESS;
                }
                else if (pendingInsert) {
                    return writeInsert(pendingStart, pendingLength);
                }
                else {
                    return writeMatch(pendingStart, pendingLength);
                }

            }

            private BinaryDiff.Result writeInsert(int bStart, int length) {
                // The cost is the byte-string header plus the raw bytes.
                if (blowsBudget(length + cborUintCost(length))) {
                    return BinaryDiff.Result.REPLACE;
                }
                CBORGenerator g = getGenerator();
                try {
                    g.writeBinary(newValue.bytes(), newValue.offset() + bStart, length);
                }
                catch (IOException e) {
                    throw new AssertionError(e);
                }
                // Clearing the pending marker keeps a later flush from writing the operation
                // twice.
                pendingStart = -1;
                return BinaryDiff.Result.SUCCESS;
            }

            private BinaryDiff.Result writeMatch(int aStart, int length) {
                if (blowsBudget(cborUintCost(aStart) + cborUintCost(length))) {
                    return BinaryDiff.Result.REPLACE;
                }
                CBORGenerator g = getGenerator();
                try {
                    g.writeNumber(aStart);
                    g.writeNumber(length);
                }
                catch (IOException e) {
                    throw new AssertionError(e);
                }
                pendingStart = -1;
                return BinaryDiff.Result.SUCCESS;
            }

        }
    }

    /**
     * Is this match better than an insert of the bytes.
     */
    private static boolean conflatableMatch(int matchStart, int matchLength, int insertLength) {
        // A copy costs the start's header plus one byte for a short length; an insert costs the
        // growth in its length header plus the raw bytes. Example: start 300, 2 bytes, insert 10
        // gives a copy cost of 3+1 = 4 against an insert cost of (1-1)+2 = 2, so merging wins.
        // Start 5, 10 bytes, insert 10 gives 2 against 10, so no merge.
        int matchCost = cborUintCost(matchStart) + 1;
        int insertCost = (cborUintCost(matchLength + insertLength) -
            cborUintCost(insertLength)) + matchLength;
        return insertCost <= matchCost;
    }

    private static int cborUintCost(int i) {
        // Size of a CBOR unsigned integer head: values below 24 fit in the initial byte, and
        // larger ones need one, two or four extra bytes; for example, 300 costs 3.
        if (i < 24) {
            return 1;
        }
        else if (i <= 0xff) {
            return 2;
        }
        else if (i <= 0xffff) {
            return 3;
        }
        else {
            return 5;
        }
    }

    @Immutable
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static final class ReplacementBinaryDelta implements InternalBinaryDelta {

        private final ArrayBytes value;

        ReplacementBinaryDelta(ArrayBytes value) {
            this.value = value;
        }

        @Override
        public boolean hasChanges() {
            return true;
        }

        @Override
        public int length() {
            // Matches what write emits: the byte-string header followed by the value bytes.
            int length = value.length();
            return cborUintCost(length) + length;
        }

        @Override
        public void write(OutputStream out) {
            CBORGenerator g = JacksonContext.createCborGenerator(out);
            try {
                g.writeBinary(value.bytes(), value.offset(), value.length());
                g.close();
            }
            catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public <V, C extends ArrayBytes> V patch(C internalValue, ValueFactory<V> valueFactory) {
            // Ignores the old value and the factory and returns the stored bytes object itself as
            // V.
            return (V) value;
        }
    }

}
