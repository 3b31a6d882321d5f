/*
 * Accumulates bytes into one content value: put appends an array, putString encodes text as UTF-8
 * and appends it through put, build wraps the bytes held so far, and reset discards them.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.SimpleContentBuilder;
import com.dortaria.diffusion.utils.CharsetUtils;

import java8.util.Objects;

/**
 * Implementation of {@link SimpleContentBuilder}.
 *
 */
final class SimpleContentBuilderImpl implements SimpleContentBuilder {
    /**
     * Null means nothing has been put since creation or reset, so build returns the shared empty
     * content.
     */
    private byte[] theBytes = null;

    @Override
    public Content build() {
        if (theBytes == null) {
            return ContentImpl.EMPTY_CONTENT;
        } else {
            return new ContentImpl(theBytes);
        }
    }

    @Override
    public SimpleContentBuilder put(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes is null");

        if (theBytes == null) {
            // The first array is stored by reference, not copied.
            theBytes = bytes;
        } else {
            // Concatenate the existing bytes with the new ones
            final byte[] copy = new byte[theBytes.length + bytes.length];
            System.arraycopy(theBytes, 0, copy, 0, theBytes.length);
            System.arraycopy(bytes, 0, copy, theBytes.length, bytes.length);
            theBytes = copy;
        }

        return this;
    }

    @Override
    public SimpleContentBuilder putString(Object data) {
        return put(CharsetUtils.stringToBytesUTF8(Objects.requireNonNull(data, "data is null").toString()));
    }

    @Override
    public SimpleContentBuilder reset() {
        theBytes = null;
        return this;
    }
}
