package com.dortaria.diffusion.api.publisher;

/**
 * The reason the client was closed.
 */
public enum ClientCloseReason {

    /**
     * The client connection was lost.
     */
    CONNECTION_LOST(1),

    /**
     * The client was closed as a result of a message queue limit being reached.
     */
    MESSAGE_QUEUE_LIMIT_REACHED(2),

    /**
     * The client connection was closed by the remote client.
     */
    CLOSED_BY_CLIENT(3),

    /**
     * An IO exception occurred.
     */
    IO_EXCEPTION(4),

    /**
     * The message was too large.
     */
    MESSAGE_TOO_LARGE(5),

    /**
     * An internal error occurred.
     */
    INTERNAL_ERROR(6),

    /**
     * Decryption failed.
     */
    DECRYPT_ERROR(7),

    /**
     * The client sent an invalid inbound message.
     */
    INVALID_INBOUND_MESSAGE(8),

    /**
     * The client was unresponsive.
     */
    CLIENT_UNRESPONSIVE(9),

    /**
     * The client was aborted.
     */
    ABORTED(10),

    /**
     * The client connection timed out.
     */
    TIMEOUT(11),

    /**
     * The client connection was closed because the server is closing.
     */
    SERVER_CLOSING(12),

    /**
     * The client was closed by the publisher.
     */
    CLOSED_BY_PUBLISHER(13);

    /**
     * The reason code.
     */
    private final int theReasonCode;

    /**
     * Constructor.
     *
     * @param reasonCode the reason code
     */
    private ClientCloseReason(int reasonCode) {
        // Codes run 1 to 13 in declaration order and are distinct; getReasonCode exposes them to
        // callers.
        theReasonCode = reasonCode;
    }

    /**
     * The close reason code.
     *
     * @return the reason code
     */
    public int getReasonCode() {
        return theReasonCode;
    }

    /**
     * Return true if the client was closed because it ran out of queue space.
     *
     * @return true if the client ran out of queue space
     */
    public boolean isMessageQueueLimitReached() {
        // This compares against the literal code, not the constant, so it must match
        // MESSAGE_QUEUE_LIMIT_REACHED's code if that code changes.
        return theReasonCode == 2;
    }

    /**
     * Return true if the client was aborted.
     *
     * @return true if the client was aborted
     */
    public boolean isAborted() {
        // This literal must match ABORTED's code if that code changes.
        return theReasonCode == 10;
    }
}
