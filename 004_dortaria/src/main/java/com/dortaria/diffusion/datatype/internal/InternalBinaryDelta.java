package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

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
}
