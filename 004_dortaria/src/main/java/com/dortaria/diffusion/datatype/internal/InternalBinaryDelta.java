package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaImpl;
import com.dortaria.diffusion.datatype.impl.cbor.JacksonContext;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An extension of {@link BinaryDelta} that implements internal management.
 */
public interface InternalBinaryDelta extends BinaryDelta {
    /**
     * Write the CBOR delta as binary data.
     *
     * @param out the {@link OutputStream} to write the delta to
     * @throws IOException if thrown by {@code out}
     */
    void write(OutputStream out) throws IOException;

    /**
     * @return the CBOR delta as bytes
     */
    default IBytes toIBytes() {
        final IBytesOutputStream out = new IBytesOutputStreamImpl();
        try {
            write(out);
        }
        catch (IOException e) {
            // The stream is in memory and does not fail.
            throw new UncheckedIOException(e);
        }
        return out.toIBytes();
    }

    /**
     * @return a parser of the elements of the CBOR delta: a match is a start and a length, an
     *         insert a byte string
     * @throws InvalidDataException if the delta is not valid CBOR
     */
    default BinaryDeltaParser createParser() {
        if (!hasChanges()) {
            return BinaryDeltaParser.NO_CHANGE_PARSER;
        }
        // Each element is an int[] {start, length} for a match or a byte[] for an insert.
        final List<Object> elements = new ArrayList<>();
        final byte[] bytes = toIBytes().toByteArray();
        try (CBORParser parser = JacksonContext.createCBORParser(bytes, 0, bytes.length)) {
            while (parser.nextToken() != null) {
                final int start = parser.getValueAsInt(-1);
                if (start != -1) {
                    elements.add(new int[] { start, parser.nextIntValue(-1) });
                }
                else {
                    elements.add(parser.getBinaryValue());
                }
            }
        }
        catch (IOException e) {
            throw new InvalidDataException(e);
        }
        return new BinaryDeltaParser() {
            private int theNext;

            @Override
            public boolean next(MatchConsumer onMatch, InsertConsumer onInsert) {
                if (theNext == elements.size()) {
                    return false;
                }
                final Object element = elements.get(theNext++);
                if (element instanceof int[]) {
                    final int[] match = (int[]) element;
                    onMatch.accept(match[0], match[1]);
                }
                else {
                    final byte[] insert = (byte[]) element;
                    onInsert.accept(insert, 0, insert.length);
                }
                return true;
            }

            @Override
            public Object mark() {
                return theNext;
            }

            @Override
            public void reset(Object mark) {
                theNext = (Integer) mark;
            }
        };
    }

    /**
     * @param bytes the CBOR delta, which is not copied
     * @return the delta
     */
    static InternalBinaryDelta create(byte[] bytes) {
        return new BinaryDeltaImpl(bytes, 0, bytes.length);
    }

    /**
     * Interface for factories of values of class {@code V}.
     * @param <V> the class of values to be created
     * @see #patch(ArrayBytes, ValueFactory)
     */
    interface ValueFactory<V> {
        /**
         * Creates a value over a window of an array. Offset and length bound the value, not the
         * array, so offset need not be zero.
         */
        V create(byte[] bytes, int offset, int length);
    }

    /**
     * Apply the patch to given {@code object}, and return the result.
     *
     * @param object to apply the patch to
     * @param valueFactory for creating the new value
     * @return {@code object} patched with {@code this}
     * @throws InvalidDataException if delta cannot be patched onto object
     */
    <V, C extends ArrayBytes> V patch(C object, ValueFactory<V> valueFactory);

    /**
     * Apply the delta to a value.
     *
     * @param value the value to apply the delta to
     * @return the value with the delta applied
     * @throws InvalidDataException if the delta cannot be applied to the value
     */
    default IBytes apply(ArrayIBytes value) {
        final IBytesOutputStream out = new IBytesOutputStreamImpl();
        final BinaryDeltaParser parser = createParser();
        final BinaryDeltaParser.MatchConsumer onMatch = (start, length) -> {
            if (start < 0 || length < 0 || start + length > value.length()) {
                throw new InvalidDataException("Delta does not match the value");
            }
            out.write(value.bytes(), value.offset() + start, length);
        };
        final BinaryDeltaParser.InsertConsumer onInsert = out::write;
        while (parser.next(onMatch, onInsert)) {
            // Each element of the delta is written as it is parsed.
        }
        return out.toIBytes();
    }
}
