package com.dortaria.diffusion.api.publisher;

/**
 * The reason for a Client being closed
 *
 */
public enum ClientCloseReason {
    CONNECTION_LOST(1),
    IO_EXCEPTION(2),
    MESSAGE_QUEUE_LIMIT_REACHED(10),
    CLOSED_BY_CLIENT(11),
    MESSAGE_TOO_LARGE(12),
    INTERNAL_ERROR(13),
    INVALID_INBOUND_MESSAGE(14),
    ABORTED(15),
    LOST_MESSAGES(16),
    SERVER_CLOSING(17),
    CLOSED_BY_PUBLISHER(18),
    CLIENT_UNRESPONSIVE(19);

    /**
     * Codes below this limit are recoverable, so only CONNECTION_LOST (1) and IO_EXCEPTION (2)
     * qualify. Every code from 10 up is final. A new recoverable reason needs a code below 10.
     */
    private static final int RECOVERABLE_LIMIT = 10;        // Limit to separate recoverable and non-recoverable
    private final int theReasonCode;
    private static final boolean TEST_RECONNECT = false;

    private ClientCloseReason(int reasonCode) {
        this.theReasonCode = reasonCode;
    }

    private int getReasonCode() { return theReasonCode; }

    /**
     * Returns true iff the client is closed because its outbound queue consistently exceeded the
     * outbound message queue limit.
     *
     * @return a boolean
     */
    public boolean isMessageQueueLimitReached() {return theReasonCode == MESSAGE_QUEUE_LIMIT_REACHED.getReasonCode();}

    /**
     * Returns true if the client should be able to reconnect to the current server
     *
     * @return a boolean
     */
    public boolean isRecoverable() {
        return theReasonCode < RECOVERABLE_LIMIT;
    }
}
