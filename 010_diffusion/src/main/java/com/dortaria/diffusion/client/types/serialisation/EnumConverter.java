package com.dortaria.diffusion.client.types.serialisation;

import java.lang.reflect.Array;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Allows for enumerations to be converted both to bytes and sets of enumerations to longs.
 *
 * @param <E>
 *            the type of enumeration
 */
public class EnumConverter<E extends Enum<E>> {

    private final Class<E> type;
    private final EnumMap<E, Byte> theValues;
    /**
     * Indexed by unsigned byte value; null slots mean the byte has no constant.
     */
    private final E[] theConstants;

    /**
     * Creates a new instance.
     */
    private EnumConverter(Class<E> type, EnumMap<E, Byte> values, E[] constants) {
        this.type = type;
        this.theValues = values;
        this.theConstants = constants;
    }

    /**
     * Creates a converter from the byte value of each constant. A constant whose value throws
     * {@link IllegalArgumentException} is not mapped.
     *
     * @param type the type of enumeration
     * @param byteValues the byte values
     */
    protected EnumConverter(Class<E> type, ByteValues<E> byteValues) {
        this(fromByteValues(type, byteValues));
    }

    private EnumConverter(EnumConverter<E> converter) {
        this(converter.type, converter.theValues, converter.theConstants);
    }

    private static <E extends Enum<E>> EnumConverter<E> fromByteValues(Class<E> type, ByteValues<E> byteValues) {
        final Builder<E> builder = new Builder<>(type);
        for (E constant : type.getEnumConstants()) {
            try {
                builder.bimap(byteValues.value(constant) & 0xFF, constant);
            }
            catch (IllegalArgumentException e) {
                builder.unmapped(constant);
            }
        }
        return builder.build();
    }

    /**
     * Gives the byte value of each constant of an enumeration.
     *
     * @param <E> the type of enumeration
     */
    public interface ByteValues<E> {
        /**
         * @param constant a constant
         * @return its byte value
         * @throws IllegalArgumentException if the constant has none
         */
        byte value(E constant);
    }

    /**
     * Return the constant associated with {@code byteValue}.
     *
     * @param byteValue
     * @return the constant {@code constant} such that {@code this.toByte(constant) == byteValue}
     * @throws IllegalArgumentException
     *             if there is no mapping
     */
    public E fromByte(byte byteValue) {
        try {
            // Masking maps the signed byte to 0..255, so (byte) 0xC8, which is -56, reads index
            // 200.
            final E result = theConstants[byteValue & 0xFF];
            if (result == null) {
                throw new IllegalArgumentException("No constant for " + byteValue);
            }
            return result;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // A byte above the highest mapped byte lands here and reports the same error as an
            // empty slot.
            throw new IllegalArgumentException("No constant for " + byteValue, e);
        }
    }

    /**
     * Convert a byte value into the corresponding enum constant, treating unmapped constants or byte values as
     * {@code defaultValue}
     *
     * @param byteValue
     * @param defaultValue
     * @return the associated constant, or {@code defaultValue} if this is an error / unexpected value
     */
    public E fromByte(byte byteValue, E defaultValue) {
        // Same masking as fromByte(byte), but every unmapped or out-of-range byte yields
        // defaultValue instead of throwing.
        final int i = byteValue & 0xFF;
        if (i >= theConstants.length) {
            return defaultValue;
        }

        final E e = theConstants[i];
        return e != null ? e : defaultValue;
    }

    /**
     * Return the byte value associated with {@code constant}.
     *
     * @param constant
     * @return the byte value such that {@code this.fromByte(value) == constant}.
     * @throws IllegalArgumentException
     *             if there is no registered byte value
     */
    public byte toByte(E constant) {
        // A constant declared unmapped, or never mapped, has no entry and throws here.
        final Byte b = theValues.get(Objects.requireNonNull(constant));
        if (b == null) {
            throw new IllegalArgumentException("No mapping for " + constant);
        }
        return b.byteValue();
    }

    /**
     * Test if a constant is mapped
     * @param constant
     * @return true if {@code constant} is mapped
     */
    public boolean isMapped(E constant) {
        return theValues.containsKey(constant);
    }

    /**
     * Encodes a set of enum values as a long, where the long is a bitset of the individual enum constants.
     * <p>
     * Note that there is no check for duplicates in the input set. However since {@link #fromByte(byte)} is via an
     * array, it is most natural if the corresponding decoding method does not return duplicates.
     * <p>
     * Any value with a {@link #toByte(Enum) byte value} greater than 63 cannot be encoded.
     *
     * @param set
     *            set of enum values to encode
     * @return a long representing the input set, such that {@code this.longToSet(this.setToLong(s), d).equals(s)}
     * @throws IllegalArgumentException
     *             if any value in the set cannot be encoded as a long
     * @see #longToSet(long, Enum)
     */
    public long setToLong(Set<E> set) {
        long result = 0;
        for (E e : set) {
            final int v = toByte(e) & 0xFF;
            // Only byte values 0..63 fit a bit of a long.
            if (v >= 64) {
                throw new IllegalArgumentException("Cannot encode " + e + " in long, " + v + " >= 64");
            }

            // A constant whose byte cannot be decoded back is rejected, so longToSet round-trips
            // the result.
            if (theConstants[v] == null) {
                throw new IllegalArgumentException(e + "->" + v + " has no reverse mapping");
            }

            result |= (1L << v);
        }
        return result;
    }

    /**
     * @param l
     *            an encapsulation of multiple enum values as a long
     * @param defaultValue
     *            dummy result, not expected to be used
     *
     * @return the set of values originally encoded via {@link #setToLong(Set)}
     * @see #setToLong(Set)
     */
    public Set<E> longToSet(long l, E defaultValue) {
        final EnumSet<E> result = EnumSet.noneOf(type);
        long bits = l;
        for (;;) {
            // Takes the highest set bit each pass; for l = 10 (binary 1010) z is 60 giving v = 3,
            // then the remaining 2 gives v = 1.
            final int z = Long.numberOfLeadingZeros(bits);
            if (z == 64) {
                break;
            }
            final byte v = (byte) (63 - z);

            // Clear the present bit and add it to the result.
            bits ^= (1L << v);

            // A set bit with no constant becomes defaultValue rather than throwing.
            result.add(fromByte(v, defaultValue));
        }
        return result;
    }

    /**
     * Builder for an enum converter.
     *
     * @param <E> the enum type
     */
    @SuppressWarnings("boxing")
    public static final class Builder<E extends Enum<E>> {
        private final Class<E> type;
        private final Map<Integer, E> forward = new HashMap<Integer, E>();
        private final Set<E> unmapped = new HashSet<E>();
        private final EnumMap<E, Byte> reverse;
        private int highestByte;

        /**
         * Creates a new builder with no mappings.
         *
         * @param type the type
         */
        public Builder(Class<E> type) {
            this.type = type;
            reverse = new EnumMap<E, Byte>(type);
        }

        /**
         * Construct the concrete mapping
         *
         * @return non-null instance
         */
        public EnumConverter<E> build() {
            for (E e : type.getEnumConstants()) {
                // Every enum constant must have a reverse mapping or be declared unmapped; forward
                // mappings are not required.
                if (reverse.get(e) == null && !unmapped.contains(e)) {
                    throw new IllegalStateException("No mapping for " + e);
                }
            }

            // highestByte covers bytes from both directions, so the array can be longer than the
            // forward bytes need; extra slots stay null.
            final E[] constants = allocateConstants(type, highestByte + 1);
            for (Map.Entry<Integer, E> e : forward.entrySet()) {
                constants[e.getKey()] = e.getValue();
            }

            // The reverse map is copied so that later builder calls do not change a built
            // converter.
            return new EnumConverter<E>(type, new EnumMap<E, Byte>(reverse), constants);
        }

        /**
         * Map both directions
         *
         * @param unsignedByte the byte to map to or from
         * @param c the enum value
         * @return this builder
         */
        public Builder<E> bimap(int unsignedByte, E c) {
            // Forward first; if the byte is already taken the exception stops the reverse mapping
            // from being added.
            map(unsignedByte, c);
            return map(c, unsignedByte);
        }

        /**
         * Map byte to enum. The byte must be below 256.
         *
         * @param unsignedByte the byte to map to or from
         *
         * @param c the enum value
         * @return this builder
         */
        public Builder<E> map(int unsignedByte, E c) {
            // A duplicate is detected per byte: a second constant for the same byte throws, while
            // one constant may take many bytes.
            if (forward.put(addByte(unsignedByte), c) != null) {
                throw new IllegalStateException("Duplicate mapping for " + c);
            }
            return this;
        }

        /**
         * Map enum to byte. The byte must be below 256.
         *
         * @param c the enum value
         * @param unsignedByte the byte to map to or from
         * @return this builder
         */
        public Builder<E> map(E c, int unsignedByte) {
            // The cast stores bytes above 127 as negative, e.g. 200 becomes -56; fromByte masks it
            // back to 200.
            if (reverse.put(c, (byte) addByte(unsignedByte)) != null) {
                throw new IllegalStateException("Duplicate mapping for " + c);
            }
            return this;
        }

        /**
         * Acknowledge that an enum value does not in fact have a byte mapping.
         *
         * @param c the unmapped enum value
         * @return this builder
         */
        public Builder<E> unmapped(E c) {
            unmapped.add(c);
            // Any earlier reverse mapping is dropped, so toByte then throws for this constant;
            // forward mappings on its byte remain.
            reverse.remove(c);
            return this;
        }

        private int addByte(int b) {
            // Accepts only 0..255, so the mask below changes nothing.
            if (b > 0xFF || b < 0) {
                throw new IllegalArgumentException("Illegal byte: " + b);
            }
            final int result = b & 0xFF;
            // Tracks the largest byte seen, which sizes the decoding array in build.
            highestByte = Math.max(highestByte, result);
            return result;
        }

        private static <E extends Enum<E>> E[] allocateConstants(Class<E> type, int size) {
            @SuppressWarnings("unchecked") // This is definitely allowed by JLS 4.12.4
            final E[] result = (E[]) Array.newInstance(type, size);
            return result;
        }
    }
}
