package com.dortaria.diffusion.datatype.internal;

/**
 * Makes a value over a range of a byte array.
 *
 * @param <T> the value type
 */
@FunctionalInterface
public interface SupplierFromBytes<T> {

    /**
     * @param bytes the array, which the value may share
     * @param offset the index of the first byte of the value
     * @param length the number of bytes of the value
     * @return the value
     */
    T get(byte[] bytes, int offset, int length);
}
