/*
 * Lists the connection response codes, each pairing a byte wire value with a message and a Type.
 * fromByte maps a received byte back to a constant through the Converter, and putValueASCII writes
 * the value as decimal ASCII digits. checkSuccess passes the message to the constant's Type, which
 * returns only for SUCCESS and otherwise throws a ConnectionException, a FatalConnectionException
 * or an AuthenticationException.
 */
package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.comms.connection.AuthenticationException;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.FatalConnectionException;
import com.dortaria.diffusion.utils.tuple.EncodedEnum;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.nio.ByteBuffer;

/**
 * Responses from the server.
 *
 */
public enum ResponseCode implements EncodedEnum<Byte> {
    /** Connection established. */
    OK(100, "Connected successfully", Type.SUCCESS),

    /** Server does not support the requested protocol version. */
    DOWNGRADE(102, "Server does not support the requested protocol level", Type.FATAL),

    /** Reconnection established. */
    RECONNECTED(105, "Reconnected successfully", Type.SUCCESS),

    /**
     * Typed SUCCESS, so isSuccess is true and the binary deserialiser reads the session fields
     * that follow this code.
     */
    RECONNECTED_WITH_MESSAGE_LOSS(106, "Reconnected with message loss", Type.SUCCESS),

    /** Authenticated connection failed. */
    REJECTED(111, "Connection rejected", Type.FATAL_AUTHENTICATION),

    CONNECTION_UNSUPPORTED(112, "Connection type not supported by connector", Type.FATAL),

    LICENSE_EXCEEDED(113, "Connection rejected due to license limit", Type.FATAL),

    RECONNECTION_UNSUPPORTED(114, "Reconnection not supported by connector", Type.FATAL),

    CONNECTION_PROTOCOL_ERROR(115, "Connection failed - protocol error", Type.FATAL),

    AUTHENTICATION_FAILED(116, "Authentication failed", Type.FATAL_AUTHENTICATION),

    UNKNOWN_SESSION(117, "Reconnection failed - the session is unknown", Type.FATAL),

    RECONNECTION_FAILED_MESSAGE_LOSS(118, "Reconnection failed due to message loss", Type.FATAL),

    /** Connection failed due to some "temporary" error */
    ERROR(127, "Connection failed due to server error", Type.RETRIABLE);

    /**
     * Every declared value lies between 100 and 127, so the byte cast in the constructor keeps it
     * unchanged and positive.
     */
    private final byte value;

    private final String message;

    /**
     * These are the ASCII decimal digits of the value, for example three bytes for "100" for OK.
     * They are built once so putValueASCII does no formatting.
     */
    private final byte[] valueBytes;

    /**
     * This is what toString returns, for example "OK - 100 Connected successfully".
     */
    private final String description;

    private final Type type;

    /**
     * Type of response
     */
    private enum Type {
        /**
         * SUCCESS is the only type whose check returns normally.
         */
        SUCCESS() {
            @Override
            public void checkSuccess(String message) {
                // ok
            }
        },
        /**
         * RETRIABLE is used only by ERROR in this enum.
         */
        RETRIABLE() {
            @Override
            public void checkSuccess(String message) throws ConnectionException {
                throw new ConnectionException(message);
            }
        },
        FATAL() {
            @Override
            public void checkSuccess(String message) throws ConnectionException {
                throw new FatalConnectionException(message);
            }
        },
        /**
         * REJECTED and AUTHENTICATION_FAILED map here and raise AuthenticationException.
         */
        FATAL_AUTHENTICATION() {
            @Override
            public void checkSuccess(String message) throws ConnectionException {
                throw new AuthenticationException(message);
            }
        };

        /**
         * If not success then throw a suitable exception
         *
         * @param message the exception message
         * @throws ConnectionException if not success
         */
        public abstract void checkSuccess(String message) throws ConnectionException;
    }

    /**
     * Map of byte values to ResponseCode instances.
     */
    private static final Converter<Byte, ResponseCode> CONVERTER =
        Converter.forClass(ResponseCode.class);

    /**
     * Convenience method for converting a byte value into a ResponseCode.
     *
     * @param value The value to convert
     *
     * @return The converted ResponseCode
     */
    public static ResponseCode fromByte(final byte value) {

        // AbstractConnectionResponseDeserialiser treats an IllegalArgumentException from this
        // lookup as an unknown code.
        return CONVERTER.get(Byte.valueOf(value));
    }

    private ResponseCode(int v, String message, Type type) {
        this.message = message;
        this.type = type;
        this.value = (byte) v;
        String valueAsString = Byte.toString(value);
        // Byte.toString of a positive value gives only digits, so the ASCII encoding is one byte
        // per digit.
        valueBytes = CharsetUtils.stringToASCII(valueAsString);
        description = name() + " - " + valueAsString + " " + message;
    }

    @Override
    public final Byte getValue() {
        return value;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * This writes three bytes, since every value has three digits, at the buffer's position and
     * advances it. The buffer needs three bytes remaining.
     */
    public final void putValueASCII(ByteBuffer buffer) {
        buffer.put(valueBytes);
    }

    public final boolean isSuccess() {
        return type == Type.SUCCESS;
    }

    public final void checkSuccess() throws ConnectionException {
        type.checkSuccess(getMessage());
    }

    @Override
    public final String toString() {
        return description;
    }
}
