package com.dortaria.diffusion.client.content;

import com.dortaria.diffusion.datatype.Bytes;

/**
 * A type that represents serialised content.
 * <P>
 * Subclasses often contain additional metadata for the process to interpret
 * the data.
 *
 * @deprecated use {@link Bytes} instead.
 */
@Deprecated
public interface Content extends Bytes {

    /**
     * The serialised form of this object.
     *
     * @return the serialised form of this object
     */
    byte[] toBytes();

    /**
     * The string form of this object.
     *
     * @return the current object as a string
     */
    String asString();
}
