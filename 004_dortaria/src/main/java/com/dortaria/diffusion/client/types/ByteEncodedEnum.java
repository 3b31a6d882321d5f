package com.dortaria.diffusion.client.types;

/**
 * An enumerated type any of whose values may be encoded as a byte.
 *
 */
public interface ByteEncodedEnum {

    /**
     * Returns the byte encoding of this value.
     *
     * @return the byte value.
     */
    public byte getCode();

}
