package com.dortaria.diffusion.datatype.binary;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;

/**
 * An immutable value of the binary data type.
 */
public interface Binary extends Bytes {

    /**
     * Apply a delta to this value.
     *
     * @param delta the delta
     * @return the new value
     */
    Binary apply(BinaryDelta delta);

    /**
     * Compare this value with an earlier one.
     *
     * @param original the earlier value
     * @return the delta that turns {@code original} into this value
     */
    BinaryDelta diff(Binary original);
}
