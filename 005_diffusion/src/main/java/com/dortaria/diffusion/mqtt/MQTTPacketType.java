package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Enumeration for MQTT control packet types. Includes serialisation to a four-bit field of
 * the MQTT fixed header.
 *
 */
public enum MQTTPacketType {
    CONNACK,
    CONNECT,
    DISCONNECT,
    PINGREQ,
    PINGRESP,
    PUBACK,
    /**
     * PUBLISH flags (DUP, QoS, RETAIN) vary per packet, so any low nibble passes here and the
     * flags are validated later.
     */
    PUBLISH {
        @Override
        protected boolean checkReservedBits(final int reservedBits) {
            return true;
        }
    },
    SUBACK,
    /**
     * SUBSCRIBE and UNSUBSCRIBE require reserved bits of exactly 0010. Every other type requires
     * 0000.
     */
    SUBSCRIBE(0x2),
    UNSUBACK,
    UNSUBSCRIBE(0x2);

    /**
     * Codes are the four-bit control packet type. Unlisted codes map to nothing and are reported
     * as unknown.
     */
    private static final EnumConverter<MQTTPacketType> CONVERTER =
        new EnumConverter.Builder<MQTTPacketType>(MQTTPacketType.class)
            .bimap(1, CONNECT)
            .bimap(2, CONNACK)
            .bimap(3, PUBLISH)
            .bimap(4, PUBACK)
            .bimap(8, SUBSCRIBE)
            .bimap(9, SUBACK)
            .bimap(10, UNSUBSCRIBE)
            .bimap(11, UNSUBACK)
            .bimap(12, PINGREQ)
            .bimap(13, PINGRESP)
            .bimap(14, DISCONNECT)
            .build();

    private final byte expectedReservedBits;

    /**
     * Converts a byte read from the network to a packet type
     * 
     * @param b A byte received from the network.
     * @return The packet type serialised into the high four bits of the given byte.
     * 
     * @throws MQTTMalformedPacketException If the packet type is unknown or the reserved bits
     *   are unexpected.
     */
    public static MQTTPacketType fromByte(final byte b) throws MQTTMalformedPacketException {
        // Masking before shifting keeps a negative byte from sign-extending. Example: 0x82 gives
        // 8, which is SUBSCRIBE, with reserved bits 2.
        final MQTTPacketType result = CONVERTER.fromByte((byte) ((b & 0xf0) >> 4), null);
        if (result == null) {
            throw new MQTTMalformedPacketException("Unknown control packet type code: " + b);
        }
        final int reservedBits = b & 0xf;
        if (!result.checkReservedBits(reservedBits)) {
            throw new MQTTMalformedPacketException("Received " + result +
                " with incorrect reserved bits: " + reservedBits);
        }
        return result;
    }

    /**
     * Converts a byte read from the network to a packet type
     * 
     * @param b A byte received from the network.
     * @param defaultValue The value to return if the byte is not a valid packet type.
     * @return The packet type serialised into the high four bits of the given byte; or {@code defaultValue} if
     *   the high four bits are not a valid packet identifier or the reserved bits are incorrect
     */
    public static MQTTPacketType fromByte(final byte b, final MQTTPacketType defaultValue) {
        final MQTTPacketType result = CONVERTER.fromByte((byte) ((b & 0xf0) >> 4), null);
        // Same rules as the throwing variant, but any failure yields defaultValue.
        return result == null || !result.checkReservedBits(b & 0xf) ? defaultValue : result;
    }

    /**
     * @return The packet type serialised into the high four bits and the expected reserved bits
     *  into the low four bits of a byte
     */
    public byte toByte() {
        return toByte(this.expectedReservedBits);
    }

    /**
     * @param lowNibble The low nibble for serialisation (interpreted directly, not modified
     *  to conform to the expected reserved bits).
     * @return The packet type serialised into the high four bits and {@code lowNibble} serialised
     *  into the low four bits of a byte.
     */
    public byte toByte(final byte lowNibble) {
        // lowNibble must be within 0 to 15, since it is ORed over the type code.
        return (byte) ((CONVERTER.toByte(this) << 4) | lowNibble);
    }

    MQTTPacketType() {
        // Most packet types require all reserved bits to be zero.
        this(0);
    }

    MQTTPacketType(final int reservedBits) {
        this.expectedReservedBits = (byte) reservedBits;
    }

    /**
     * Check the reserved bits, given a byte in which they occupy the low nibble.
     * 
     * <p>Not final: overridable in cases where the reserved bits vary.
     * 
     * @param reservedBits The bits to be checked.
     * @return {@code true} if the bits match expectations; {@code false}
     *   if they do not.
     */
    protected boolean checkReservedBits(final int reservedBits) {
        return reservedBits == expectedReservedBits;
    }
}
