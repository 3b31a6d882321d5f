package com.dortaria.diffusion.client.types.serialisation;

import com.dortaria.diffusion.client.types.ByteEncodedEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for handling the conversion between byte values and an enumeration type that implements ByteEncodedEnum.
 *
 * @param <E> the type of the enumeration to convert to
 */
public final class ByteEnumConverter<E extends ByteEncodedEnum> {

    /**
     * Holds one entry per code. It is filled only in the constructor and then only read.
     */
    private final Map<Byte, E> byteToTypeMap = new HashMap<>();

    /**
     * Create a converter for a specific enum.
     *
     * @param <E>    the type of the enum for this converter
     * @param aClass the enum class for this converter
     * @return the created converter
     */
    public static <E extends ByteEncodedEnum> ByteEnumConverter<E> forClass(Class<E> aClass) {
        return new ByteEnumConverter<>(aClass);
    }

    private ByteEnumConverter(Class<E> aClass) {

        // aClass must be an enum type. For any other class, getEnumConstants returns null and the
        // loop throws NullPointerException.
        final E[] constants = aClass.getEnumConstants();

        for (final E constant : constants) {
            // A duplicate code fails construction, so a later constant never silently replaces an
            // earlier one.
            final E existing = byteToTypeMap.put(constant.getCode(), constant);
            if (existing != null) {
                throw new IllegalStateException(aClass + " has same value for " + existing + " and " + constant);
            }
        }
    }

    /**
     * Turns a byte value into an E.
     *
     * @param code the value to turn into a type
     * @return the turned value
     */
    public E fromCode(byte code) {

        // Unknown codes throw instead of returning null.
        final E result = byteToTypeMap.get(code);

        if (result == null) {
            throw new IllegalArgumentException("No constant for " + code);
        }

        return result;
    }
}
