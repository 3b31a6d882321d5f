package com.dortaria.diffusion.datatype.json;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * An immutable JSON value, held as CBOR.
 */
public interface JSON extends Bytes {

    /**
     * Compare this value with an earlier one.
     *
     * @param original the earlier value
     * @return the structural changes from {@code original} to this value
     */
    JSONDelta diff(JSON original);

    /**
     * Compare this value with an earlier one, in binary form.
     *
     * @param original the earlier value
     * @return the delta that turns {@code original} into this value
     */
    BinaryDelta binaryDiff(JSON original);

    /**
     * Apply a binary delta to this value.
     *
     * @param delta the delta
     * @return the new value
     */
    JSON apply(BinaryDelta delta);

    /**
     * @return the value as JSON text
     */
    String toJsonString();

    /**
     * Check that the bytes hold one complete CBOR value.
     *
     * @return this value
     * @throws InvalidDataException if they do not
     */
    JSON validate() throws InvalidDataException;
}
