package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.diff.BinaryDiff;
import com.dortaria.diffusion.datatype.diff.MyersBinaryDiff;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaImpl;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.io.IOException;
import java.io.OutputStream;

import java8.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * A delta type for binary data with an underlying well-defined serialisation and the
 * same internal representation as data.
 * <P>
 * @param <V> the value type
 * @param <C> the implementation type
 */
@Immutable
public final class BinaryDeltaType<V, C extends ArrayIBytes> implements DeltaType<V, BinaryDelta> {

    /** The delta type name */
    private final String name;

    /** Factory for implementation values */
    private final SupplierFromBytes<? extends C> implementationFactory;

    /** Convert values to implementation values */
    private final Function<V, C> vToC;

    /** Convert implementation values to values */
    private final Function<C, V> cToV;

    /**
     * Constructor.
     * <P>
     * @param implementationFactory factory for implementation values
     * @param vToC the function to convert values to internal data
     * @param cToV the function to convert internal data to values
     */
    public BinaryDeltaType(
        SupplierFromBytes<? extends C> implementationFactory,
        Function<V, C> vToC,
        Function<C, V> cToV) {
        // The public constructor always uses the name "binary", which deltaType(String) matches
        // against.
        this("binary", implementationFactory, vToC, cToV);
    }

    /**
     * Constructor.
     * <P>
     * @param name the delta type name
     * @param implementationFactory factory for implementation values
     * @param vToC the function to convert values to internal data
     * @param cToV the function to convert internal data to values
     */
    BinaryDeltaType(
        String name,
        SupplierFromBytes<? extends C> implementationFactory,
        Function<V, C> vToC,
        Function<C, V> cToV) {

        this.name = name;
        this.implementationFactory = implementationFactory;
        this.vToC = vToC;
        this.cToV = cToV;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InternalBinaryDelta diff(V oldValue, V newValue) {
        final C oldArray = vToC.apply(oldValue);
        final C newArray = vToC.apply(newValue);
        return new DeltaBuilder(oldArray, newArray).build();
    }

    @Override
    public V apply(V oldValue, BinaryDelta delta) {
        // A delta without changes returns the old value itself, with no conversion.
        if (!delta.hasChanges()) {
            return oldValue;
        } else {
            final InternalBinaryDelta internalDelta = internalDelta(delta);
            final C internalValue = vToC.apply(oldValue);
            // The result is rebuilt through the factory so that cToV receives the implementation
            // type.
            final byte[] bytes = internalDelta.apply(internalValue).toByteArrayInternal();
            return cToV.apply(implementationFactory.get(bytes, 0, bytes.length));
        }
    }

    @Override
    public BinaryDelta noChange() {
        return BinaryDeltas.NO_CHANGE;
    }

    @Override
    public boolean isValueCheaper(V value, BinaryDelta delta) {
        // On a tie the full value counts as cheaper.
        return vToC.apply(value).length() <= internalDelta(delta).length();
    }

    @Override
    public void writeDelta(BinaryDelta delta, OutputStream out) throws IOException {
        toBytes(delta).copyTo(out);
    }

    @Override
    public IBytes toBytes(BinaryDelta delta) {
        return internalDelta(delta).toIBytes();
    }

    @Override
    public BinaryDeltaImpl readDelta(byte[] in, int offset, int length) {
        return new BinaryDeltaImpl(in, offset, length);
    }

    @Override
    public BinaryDeltaImpl readDelta(byte[] in) {
        return readDelta(in, 0, in.length);
    }

    @Override
    public BinaryDeltaImpl readDelta(Bytes bytes) {
        return readDelta(IBytes.toByteArray(bytes));
    }

    /**
     * Determine whether a delta is a replacement.
     * <P>
     * @param delta the delta
     * <P>
     * @return whether the delta is a replacement
     */
    public static boolean isReplacement(final Object delta) {
        return delta instanceof ReplacementBinaryDelta;
    }

    /**
     * Cast a delta to its internal type.
     */
    private static InternalBinaryDelta internalDelta(BinaryDelta delta) {
        // A BinaryDelta that is not an InternalBinaryDelta fails here with ClassCastException.
        return (InternalBinaryDelta) delta;
    }

    /**
     * Helper class to build a delta between two objects.
     */
    private final class DeltaBuilder {

        /** The old value */
        private final C oldValue;

        /** The new value */
        private final C newValue;

        /** The output stream */
        private final IBytesOutputStream out = AbstractDataType.threadLocalIBytesOutputStream();

        /** The remaining space budget */
        private int spaceBudget;

        /**
         * Constructor.
         * <P>
         * @param oldValue the old value
         * @param newValue the new value
         */
        DeltaBuilder(C oldValue, C newValue) {
            this.oldValue = oldValue;
            this.newValue = newValue;
            // The budget is the new value's length. Once the written elements use it up, a diff
            // cannot beat a replacement.
            this.spaceBudget = newValue.length();
        }

        /**
         * Build the delta.
         * <P>
         * @return the delta
         */
        InternalBinaryDelta build() {
            // For REPLACE or NO_CHANGE, whatever the script wrote to the stream is ignored.
            switch (MyersBinaryDiff.threadLocal().diff(
                oldValue.bytes(),
                oldValue.offset(),
                oldValue.length(),
                newValue.bytes(),
                newValue.offset(),
                newValue.length(),
                new Script())) {
            case REPLACE:
                return new ReplacementBinaryDelta(newValue);
            case NO_CHANGE:
                return BinaryDeltas.NO_CHANGE;
            default:
                return readDelta(out.toIBytes());
            }
        }

        /**
         * Determine if the diff costs more than the replace.
         * <P>
         * @param cost the cost of the components being diffed
         * <P>
         * @return true if the diff costs more than the replace
         */
        private boolean blowsBudget(int cost) {
            spaceBudget -= cost;
            // Reaching exactly zero also counts as blown, so a diff as long as the new value loses
            // to replacement.
            return spaceBudget <= 0;
        }

        /**
         * Helper class to convert a diff to a delta.
         */
        private final class Script implements BinaryDiff.EditScript {
            /** Start of buffered insert, -ve if not inserting */
            private int insertStart = -1;

            /** Length of inserted text */
            private int insertLength;

            /** Start of buffered match, -ve if not matching */
            private int matchStart = -1;

            /** Length of matched text */
            private int matchLength;

            @Override
            public BinaryDiff.Result match(int aStart, int length) {
                return result(doMatch(aStart, length));
            }

            @Override
            public BinaryDiff.Result insert(int bStart, int length) {
                return result(doInsert(bStart, length));
            }

            @Override
            public BinaryDiff.Result close() {
                return result(flush());
            }

            /**
             * A false step means the delta blows its budget: the new value replaces the old.
             */
            private BinaryDiff.Result result(boolean success) {
                return success ? BinaryDiff.Result.SUCCESS : BinaryDiff.Result.REPLACE;
            }

            private boolean doMatch(int aStart, int length) {
                if (matchStart != -1) {
                    // The diff never gives adjacent matches, so a pending match is always written
                    // before a new one starts.
                    assert (matchStart + matchLength < aStart) : "adjacent matches";
                    if (!flush()) {
                        return false;
                    }
                } else if (insertStart != -1 && conflatableMatch(aStart, length, insertLength)) {
                    insertLength += length;
                    return true;
                }

                matchStart = aStart;
                matchLength = length;
                return true;
            }

            private boolean doInsert(int bStart, int length) {
                if (matchStart != -1) {
                    if (conflatableMatch(matchStart, matchLength, length)) {
                        matchStart = -1;
                        if (insertStart == -1) {
                            // The matched bytes sit just before bStart in the new value. For
                            // example, match(10,3) then insert(5,2) becomes an insert at 2 of
                            // length 5.
                            insertStart = bStart - matchLength;
                            insertLength = matchLength + length;
                        } else {
                            insertLength += matchLength + length;
                        }
                        return true;
                    } else if (!flush()) {
                        return false;
                    }
                }

                if (insertStart == -1) {
                    insertStart = bStart;
                    insertLength = length;
                } else {
                    insertLength += length;
                }
                return true;
            }

            /**
             * Flush the buffered inserts and matches to the stream.
             * <P>
             * @return false if budget blown
             */
            private boolean flush() {
                // Inserts are written before a match. Both are pending only when a match arrived
                // after an insert it could not join.
                return (insertStart == -1 || writeInsert())
                    && (matchStart == -1 || writeMatch());
            }

            /**
             * Write an insert element to the stream.
             * <P>
             * @return true if budget not blown
             */
            private boolean writeInsert() {
                // An insert costs its bytes plus its length header. For example, 30 bytes cost 30
                // + 2 = 32.
                if (blowsBudget(insertLength + AbstractDataType.cborIntegerCost(insertLength))) {
                    return false;
                }
                BinaryDeltaSerialiser.writeInsert(out, newValue.bytes(), newValue.offset() + insertStart, insertLength);
                insertStart = -1;
                return true;
            }

            /**
             * Write a match element to the stream.
             * <P>
             * @return true if budget not blown
             */
            private boolean writeMatch() {
                // A match costs its start and its length as integers.
                if (blowsBudget(AbstractDataType.cborIntegerCost(matchStart)
                    + AbstractDataType.cborIntegerCost(matchLength))) {
                    return false;
                }
                BinaryDeltaSerialiser.writeMatch(out, matchStart, matchLength);
                matchStart = -1;
                return true;
            }
        }
    }

    /**
     * Determine whether a match and insert can be conflated into a single
     * insert.
     * <P>
     * @param matchStart the match start
     * @param matchLength the match length
     * @param insertLength the insert length
     * <P>
     * @return true if they should be conflated
     */
    private static boolean conflatableMatch(int matchStart, int matchLength, int insertLength) {
        // Joining avoids a match element, costing its start plus one byte, at the price of the
        // matched bytes and any growth in the insert header. For example, start 100, match 2 and
        // insert 10 give 3 against 0 + 2, so they join.
        final int matchCost = AbstractDataType.cborIntegerCost(matchStart) + 1;
        final int insertCost = AbstractDataType.cborIntegerCost(matchLength + insertLength)
            - AbstractDataType.cborIntegerCost(insertLength)
            + matchLength;
        return insertCost <= matchCost;
    }

    /**
     * A binary delta representing a complete replacement.
     */
    @Immutable
    private static final class ReplacementBinaryDelta implements InternalBinaryDelta {
        /** The new value */
        private final ArrayIBytes value;

        /**
         * Constructor.
         * <P>
         * @param value the new value that replaces the old value
         */
        ReplacementBinaryDelta(ArrayIBytes value) {
            this.value = value;
        }

        @Override
        public boolean hasChanges() {
            return true;
        }

        @Override
        public int length() {
            final int length = value.length();
            // This counts a length header plus the bytes. For example, 300 bytes give 3 + 300 =
            // 303.
            return AbstractDataType.cborIntegerCost(length) + length;
        }

        @Override
        public IBytes toIBytes() {
            final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
            BinaryDeltaSerialiser.writeInsert(out, value.bytes(), value.offset(), value.length());
            final byte[] serialised = out.toByteArray();
            return new ArrayIBytes(serialised);
        }

        @Override
        public IBytes apply(ArrayIBytes internalValue) {
            // The old value is ignored. The result is always the replacement value.
            return value;
        }

        @Override
        public void write(OutputStream out) throws IOException {
            toIBytes().copyTo(out);
        }

        @Override
        public <W, D extends ArrayBytes> W patch(D object, ValueFactory<W> valueFactory) {
            return valueFactory.create(value.bytes(), value.offset(), value.length());
        }

        @Override
        public BinaryDeltaParser createParser() {
            return new BinaryDeltaParser() {
                private boolean inserted;

                @Override
                public boolean next(MatchConsumer onMatch, InsertConsumer onInsert) {
                    // The parser yields one insert of the whole value, then ends. The mark records
                    // whether that insert has been given.
                    if (!inserted) {
                        inserted = true;
                        onInsert.accept(value.bytes(), value.offset(), value.length());
                        return true;
                    } else {
                        return false;
                    }
                }
                @Override
                public Boolean mark() {
                    return inserted;
                }
                @Override
                public void reset(Object mark) {
                    inserted = (Boolean) mark;
                }
            };
        }
    }
}
