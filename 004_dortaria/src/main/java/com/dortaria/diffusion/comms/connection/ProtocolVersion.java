package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.nio.ByteBuffer;

/**
 * The various versions of the Diffusion Protocol.
 */
public enum ProtocolVersion {

    /**
     * To signal an error in reading the version.
     */
    UNKNOWN_EARLY_VERSION(0),

    PROTOCOL_4_VERSION(4),

    PROTOCOL_5_VERSION(5),

    PROTOCOL_6_VERSION(6),

    PROTOCOL_7_VERSION(7),

    PROTOCOL_8_VERSION(8),

    PROTOCOL_9_VERSION(9),

    PROTOCOL_10_VERSION(10),

    PROTOCOL_11_VERSION(11),

    PROTOCOL_12_VERSION(12), PROTOCOL_13_VERSION(13), PROTOCOL_14_VERSION(14),
    PROTOCOL_15_VERSION(15), PROTOCOL_16_VERSION(16), PROTOCOL_17_VERSION(17),
    PROTOCOL_18_VERSION(18), PROTOCOL_19_VERSION(19), PROTOCOL_20_VERSION(20),
    PROTOCOL_21_VERSION(21), PROTOCOL_22_VERSION(22), PROTOCOL_23_VERSION(23),
    PROTOCOL_24_VERSION(24), PROTOCOL_25_VERSION(25), PROTOCOL_26_VERSION(26),
    PROTOCOL_27_VERSION(27), PROTOCOL_28_VERSION(28), PROTOCOL_29_VERSION(29),

    /**
     * To signal an error in reading the version.
     */
    UNKNOWN_LATER_VERSION(127),

    /**
     * Appended after the others to keep their ordinals; not the current version.
     */
    PROTOCOL_31_VERSION(31);

    /**
     * The version used by this implementation.
     */
    public static final ProtocolVersion CURRENT_VERSION = PROTOCOL_29_VERSION;

    /**
     * Every constant fits a signed byte (0 to 127), so the signed comparisons below keep numeric
     * order.
     */
    private byte value;

    ProtocolVersion(int value) {
        this.value = (byte) value;
    }

    /**
     * @param buffer The {@link ByteBuffer} to append this ASCII value to.
     */
    public void putASCII(ByteBuffer buffer) {
        // Writes the decimal digits, not the raw byte, e.g. PROTOCOL_11_VERSION appends the two
        // ASCII bytes "1" and "1".
        buffer.put(CharsetUtils.stringToASCII(Byte.toString(value)));
    }

    /**
     * @return The version as a byte.
     */
    public byte asByte() {
        return value;
    }

    /**
     * @param version A ProtocolVersion.
     * @return true if this ProtocolVersion is strictly earlier than the
     *         parameter.
     */
    public boolean isEarlierThan(ProtocolVersion version) {
        return value < version.value;
    }

    /**
     * @param version A ProtocolVersion.
     * @return true if this ProtocolVersion is strictly later than the
     *          parameter.
     */
    public boolean isLaterThan(ProtocolVersion version) {
        return value > version.value;
    }

    /**
     * @param version A ProtocolVersion.
     * @return true if this ProtocolVersion is the same or later than the
     *         parameter.
     */
    public boolean isAtLeast(ProtocolVersion version) {
        // Equal versions count, e.g. PROTOCOL_11_VERSION is at least PROTOCOL_11_VERSION.
        return !isEarlierThan(version);
    }

    /**
     * Convert an ASCII string to a ProtocolVersion.
     *
     * @param ascii The ASCII String.
     * @return The version.
     */
    public static final ProtocolVersion fromASCII(String ascii) {
        // Byte.parseByte throws NumberFormatException for non-numeric text or values outside -128
        // to 127, e.g. "200" throws rather than giving UNKNOWN_LATER_VERSION.
        return fromByte(Byte.parseByte(ascii));
    }

    /**
     * Convert a byte to a ProtocolVersion.
     *
     * @param value The value passed as a byte.
     * @return The version.
     */
    public static final ProtocolVersion fromByte(byte value) {
        // Read as unsigned, so a negative byte such as -1 becomes 255 and maps to
        // UNKNOWN_LATER_VERSION.
        final int valueAsInt = value & 0xFF;
        switch (valueAsInt) {
        case 4:
            return PROTOCOL_4_VERSION;
        case 5:
            return PROTOCOL_5_VERSION;
        case 6:
            return PROTOCOL_6_VERSION;
        case 7:
            return PROTOCOL_7_VERSION;
        case 8:
            return PROTOCOL_8_VERSION;
        case 9:
            return PROTOCOL_9_VERSION;
        case 10:
            return PROTOCOL_10_VERSION;
        case 11:
            return PROTOCOL_11_VERSION;
        default:
        for (ProtocolVersion version : values()) {
            if (version != UNKNOWN_LATER_VERSION && version.value == valueAsInt) {
                return version;
            }
        }
        // 0 to 3 map to UNKNOWN_EARLY_VERSION, 30 and 32 to 255 to UNKNOWN_LATER_VERSION.
        return (valueAsInt < 4) ? UNKNOWN_EARLY_VERSION : UNKNOWN_LATER_VERSION;
        }
    }
}
