package com.dortaria.diffusion.api.publisher;

/**
 * An enumeration of possible reasons why clients have been closed.
 */
public enum ClientCloseReason {
    /**
     * The connection to the client was lost.
     */
    CONNECTION_LOST(1),
    /**
     * An IOException occurred.
     */
    IO_EXCEPTION(2),

    /**
     * Client not responding
     */
    CLIENT_UNRESPONSIVE(3),
    /**
     * The message queue limit was reached.
     */
    MESSAGE_QUEUE_LIMIT_REACHED(10),

    /**
     * The client closed the connection.
     */
    CLOSED_BY_CLIENT(11),

    /**
     * The message size was too large.
     */
    MESSAGE_TOO_LARGE(12),

    /**
     * An internal error occurred.
     */
    INTERNAL_ERROR(13),

    /**
     * The client sent an invalid message to the server.
     */
    INVALID_INBOUND_MESSAGE(14),

    /**
     * The client connection was aborted.
     */
    ABORTED(15),

    /**
     * Messages for the client were lost.
     */
    LOST_MESSAGES(16),

    /**
     * The server is closing.
     */
    SERVER_CLOSING(17),

    /**
     * The client connection was closed by a publisher.
     */
    CLOSED_BY_PUBLISHER(18);

    /** Reason codes below this value are recoverable. */
    private static final int RECOVERABLE_LIMIT = 10;
    /**
     * The numeric code, not the ordinal, decides recoverability. Codes 1 to 3 sit below
     * RECOVERABLE_LIMIT, so CONNECTION_LOST, IO_EXCEPTION and CLIENT_UNRESPONSIVE are recoverable;
     * every code from 10 up is not.
     */
    private final int theReasonCode;
    /**
     * When {@code true}, all close reasons are treated as recoverable.
     * Used for testing.
     */
    private static final boolean TEST_RECONNECT = false;

    private ClientCloseReason(int reasonCode) {
        theReasonCode = reasonCode;
    }

    /**
     * @return {@code true} if the close reason was {@link #MESSAGE_QUEUE_LIMIT_REACHED}.
     */
    public boolean isMessageQueueLimitReached() {
        return this == MESSAGE_QUEUE_LIMIT_REACHED;
    }

    /**
     * @return {@code true} if the reason code indicates a recoverable condition.
     */
    public boolean isRecoverable() {
        // The comparison is strict, so MESSAGE_QUEUE_LIMIT_REACHED (code 10) is not recoverable.
        // When TEST_RECONNECT is true, every reason returns true.
        return theReasonCode < RECOVERABLE_LIMIT || TEST_RECONNECT;
    }
}
