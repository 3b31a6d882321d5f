package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.Bytes;

/**
 * This is an interface in an internal package to allow common code for types that are based on byte arrays.
 */
public interface ArrayBytes extends Bytes {
    /**
     * The backing array; the value occupies offset() up to offset() plus its length.
     */
    byte[] bytes();

    int offset();

    /**
     * True only when the given window has the same length and the same bytes as this value.
     */
    boolean equalBytes(byte[] bytes, int offset, int length);
}
