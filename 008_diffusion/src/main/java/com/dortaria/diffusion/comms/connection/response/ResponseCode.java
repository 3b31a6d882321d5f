package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.ServerInitializingException;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.nio.ByteBuffer;

/**
 * Information response from the server when a connection attempt is made.
 * The unique values are used in byte conversions, they should NOT be modified
 * independently from the server code.
 *
 */
public enum ResponseCode {

    /**
     * The numeric values are exchanged with the server as bytes and must stay in step with it.
     * Each must also be distinct for the byte mapping to round-trip.
     */
    OK(100, "Connected successfully", Type.SUCCESS),

    DOWNGRADE(102, "Server does not support the requested protocol level", Type.DOWNGRADE_REQUIRED),

    RECONNECTED(105, "Reconnected successfully", Type.SUCCESS),

    RECONNECTED_WITH_MESSAGE_LOSS(106, "Reconnected with message loss", Type.SUCCESS),

    REVERSE_CONNECTION_ACCEPTED(107, "Reverse connection accepted", Type.REVERSE_SUCCESS),

    LICENSE_EXCEEDED(113, "Connection rejected due to license limit", Type.FATAL),

    RECONNECTION_UNSUPPORTED(114, "Reconnection not supported by connector", Type.FATAL),

    CONNECTION_PROTOCOL_ERROR(115, "Connection failed - protocol error", Type.FATAL),

    AUTHENTICATION_FAILED(116, "Authentication failed", Type.AUTHENTICATION),

    UNKNOWN_SESSION(117, "Reconnection failed - the session is unknown", Type.FATAL),

    RECONNECTION_FAILED_MESSAGE_LOSS(118, "Reconnection failed due to message loss", Type.FATAL),

    REJECTED_SERVER_INITIALISING(119, "Connection rejected because the server is not ready.",
            Type.SERVER_INITIALIZING),

    REDIRECT(120, "An HTTP redirect has occurred", Type.REDIRECT_REQUIRED),

    /**
     * Peer connection failures use small values, separate from the 100-plus range of client
     * connection codes.
     */
    PEER_CONNECTION_FAILED(1, "Peer connection failed", Type.FATAL),

    LOOPBACK_DENIED(2, "Loopback connection to same server denied", Type.FATAL),

    SECONDARY_ACCEPTOR_NOT_FOUND(3, "Secondary acceptor with matching name not found", Type.FATAL);

    private final byte value;
    private final String message;
    private final byte[] valueBytes;
    private final String description;
    private final Type type;

    /**
     * Constructor.
     *
     * @param code The numeric value of the code.
     * @param message The message.
     * @param type The error type.
     */
    ResponseCode(int code, String message, Type type) {
        this.message = message;
        this.type = type;
        // The int is narrowed to a byte, so values must stay within -128..127 to round-trip. For
        // example, a value of 130 would become -126.
        this.value = (byte) code;
        // The ASCII form is the signed decimal of the byte and varies in length. OK gives the
        // three bytes of "100", while PEER_CONNECTION_FAILED gives the single byte "1".
        String valueAsString = Byte.toString(this.value);
        this.valueBytes = CharsetUtils.stringToASCII(valueAsString);
        // This produces, for example, "OK - 100 Connected successfully", which is what toString
        // returns.
        this.description = name() + " - " + valueAsString + " " + message;
    }

    /**
     * @return the byte value of the response code.
     */
    public final byte toByte() {
        return this.value;
    }

    /**
     * @return Returns the message.
     */
    public final String getMessage() {
        return this.message;
    }

    /**
     * Put ASCII representation of this entry's numeric value, in the given buffer.
     *
     * @param target the buffer to write to
     */
    public final void putValueASCII(ByteBuffer target) {
        // This is a relative put, so the buffer position advances by 1 to 3 bytes depending on the
        // code. The buffer needs that much room remaining.
        target.put(this.valueBytes);
    }

    /**
     * Is the response code a success code, as opposed to an error.
     *
     * @return true if it is a success code.
     */
    public final boolean isSuccess() {
        // Only the SUCCESS type counts. DOWNGRADE and REVERSE_CONNECTION_ACCEPTED return false
        // here even though checkSuccess does not throw for them.
        return this.type == Type.SUCCESS;
    }

    /**
     * Throw an exception if this variant is an error.
     *
     * @throws SessionException corresponding to the kind of error.
     */
    public final void checkSuccess() throws SessionException {
        // The type decides the outcome. SUCCESS, DOWNGRADE_REQUIRED and REVERSE_SUCCESS return
        // normally, while REDIRECT_REQUIRED and FATAL throw SessionEstablishmentException.
        // AUTHENTICATION and SERVER_INITIALIZING throw their own exception subtypes.
        this.type.checkSuccess(getMessage());
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public final String toString() {
        return this.description;
    }

    /**
     * Each category carries its own checkSuccess, so adding a category forces a decision about
     * which exception, if any, it raises.
     */
    private enum Type {
        SUCCESS {
            @Override
            public void checkSuccess(String message) {
                // does nothing
            }
        }, DOWNGRADE_REQUIRED {
            @Override
            public void checkSuccess(String message) {
                // does nothing
            }
        }, REDIRECT_REQUIRED {
            @Override
            public void checkSuccess(String message)
                    throws SessionException {
                throw new SessionEstablishmentException(message);
            }
        }, FATAL {
            @Override
            public void checkSuccess(String message)
                    throws SessionException {
                throw new SessionEstablishmentException(message);
            }
        }, AUTHENTICATION {
            @Override
            public void checkSuccess(String message)
                    throws SessionException {
                throw new AuthenticationException(message);
            }
        }, TRANSIENT {
            @Override
            public void checkSuccess(String message)
                    throws SessionException {
                throw new SessionEstablishmentTransientException(
                        message);
            }
        }, SERVER_INITIALIZING {
            @Override
            public void checkSuccess(String message)
                    throws SessionException {
                throw new ServerInitializingException(message);
            }
        }, REVERSE_SUCCESS {
            @Override
            public void checkSuccess(String message) {
                // does nothing
            }
        };

        public abstract void checkSuccess(String message)
                throws SessionException;
    }

    /**
     * Maps each wire byte to its constant and back. A new constant must be added here as well, or
     * fromByte cannot decode it.
     */
    private static final EnumConverter<ResponseCode> CONVERTER =
            new EnumConverter.Builder<>(ResponseCode.class)
            .bimap(OK.value, OK)
            .bimap(DOWNGRADE.value, DOWNGRADE)
            .bimap(RECONNECTED.value, RECONNECTED)
            .bimap(RECONNECTED_WITH_MESSAGE_LOSS.value, RECONNECTED_WITH_MESSAGE_LOSS)
            .bimap(REVERSE_CONNECTION_ACCEPTED.value, REVERSE_CONNECTION_ACCEPTED)
            .bimap(LICENSE_EXCEEDED.value, LICENSE_EXCEEDED)
            .bimap(RECONNECTION_UNSUPPORTED.value, RECONNECTION_UNSUPPORTED)
            .bimap(CONNECTION_PROTOCOL_ERROR.value, CONNECTION_PROTOCOL_ERROR)
            .bimap(AUTHENTICATION_FAILED.value, AUTHENTICATION_FAILED)
            .bimap(UNKNOWN_SESSION.value, UNKNOWN_SESSION)
            .bimap(RECONNECTION_FAILED_MESSAGE_LOSS.value, RECONNECTION_FAILED_MESSAGE_LOSS)
            .bimap(PEER_CONNECTION_FAILED.value, PEER_CONNECTION_FAILED)
            .bimap(REJECTED_SERVER_INITIALISING.value, REJECTED_SERVER_INITIALISING)
            .bimap(LOOPBACK_DENIED.value, LOOPBACK_DENIED)
            .bimap(SECONDARY_ACCEPTOR_NOT_FOUND.value, SECONDARY_ACCEPTOR_NOT_FOUND)
            .bimap(REDIRECT.value, REDIRECT).build();

    /**
     * Get the response code as an enum value from the given byte.
     *
     * @param code the byte value of the response code.
     * @return the enum.
     */
    public static ResponseCode fromByte(byte code) {
        return CONVERTER.fromByte(code);
    }
}
