package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.utils.tuple.EncodedEnum;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.nio.ByteBuffer;

/**
 * An enumeration that represents ervery reason that we can send to the client
 */
public enum ResponseCode implements EncodedEnum<Byte> {

    /** fine */
    OK(100, "Connected Successfully"),
    /** good */
    RECONNECTED(105, "Reconnected Successfully"),
    /** no */
    REJECTED(111, "Connection Rejected"),
    /** bad */
    ERROR(127, "Connection Failed Due To Server Error");

    /**
     * The encoded byte value
     */
    private final byte value;

    /**
     * The message
     */
    private final String message;
    /**
     * The encoded byte value, as a string
     */
    private final String valueAsString;
    /**
     * The reason code as a UTF8 bytes array.
     */
    private final byte[] valueUTF8Bytes;

    /**
     * Constructs a new enum value
     *
     * @param code The encoded value
     * @param message The message
     */
    private ResponseCode(int code, String message) {
        this.message = message;
        // All codes lie between 100 and 127, so the cast to byte keeps each value unchanged.
        value = (byte) code;
        valueAsString = String.format("%d", code);
        // The digits are encoded once here; for example REJECTED gives "111", three ASCII bytes.
        valueUTF8Bytes = UTF8Utils.stringToBytesUTF8(valueAsString);
    }

    @Override
    public Byte getValue() {
        return value;
    }

    /**
     * @return The message associated with the code
     */
    String getMessage() {
        return message;
    }

    /**
     * writes the reason text reason code to the specified byte buffer.
     * @param buffer the buffer to write to.
     */
    public void putValueUTF8Bytes(ByteBuffer buffer) {
        // This writes the decimal text of the code, always three bytes, not the single byte from
        // getValue; fewer than three bytes remaining gives BufferOverflowException.
        buffer.put(valueUTF8Bytes);
    }

    /**
     * Whether this is a success response code (to a connect request only).
     */
    public boolean isSuccess() {
        // Only OK and RECONNECTED count as success; REJECTED and ERROR do not.
        return (this == ResponseCode.OK || this == ResponseCode.RECONNECTED);
    }

    @Override
    public String toString() {
        // For example REJECTED gives "REJECTED - 111 Connection Rejected".
        return name() + " - " + valueAsString + " " + message;
    }

}
