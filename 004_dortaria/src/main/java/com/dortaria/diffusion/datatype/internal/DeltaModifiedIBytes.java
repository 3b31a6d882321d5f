package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * The bytes of a value with a binary delta applied to them.
 */
public final class DeltaModifiedIBytes {

    private DeltaModifiedIBytes() {
    }

    /**
     * @param value the value the delta applies to
     * @param delta the delta
     * @return the bytes of {@code value} changed by {@code delta}; {@code value} itself if the
     *         delta has no changes
     * @throws com.dortaria.diffusion.datatype.InvalidDataException if the delta does not fit the
     *         value
     */
    public static IBytes create(IBytes value, InternalBinaryDelta delta) {
        if (!delta.hasChanges()) {
            return value;
        }
        final ArrayIBytes array = ArrayIBytes.toArrayIBytes(value);
        return delta.patch(
            new AbstractBytes(array.bytes(), array.offset(), array.length()) { },
            ArrayIBytes::new);
    }
}
