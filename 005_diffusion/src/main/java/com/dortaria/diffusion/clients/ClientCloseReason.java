package com.dortaria.diffusion.clients;

/**
 * The reason a client session was closed.
 *
 * Reasons can be recoverable or not. A client can make a decision on whether
 * to try and establish the session again after checking the close reason using
 * {@link #isRecoverable()}.
 */
public enum ClientCloseReason {

    /**
     * IO failure occurred on the connection.
     */
    CONNECTION_LOST,

    /**
     * Server or client encountered an IO exception.
     */
    IO_EXCEPTION,

    /**
     * Client has not responded to requests from server.
     */
    CLIENT_UNRESPONSIVE,

    /**
     * Client reached the maximum queued messages.
     */
    MESSAGE_QUEUE_LIMIT_REACHED,

    /**
     * Closed by the client.
     */
    CLOSED_BY_CLIENT,

    /**
     * Inbound message was too large.
     */
    MESSAGE_TOO_LARGE,

    /**
     * Something went wrong.
     */
    INTERNAL_ERROR,

    /**
     * Invalid inbound message.
     */
    INVALID_INBOUND_MESSAGE,

    /**
     * Aborted by the client.
     */
    ABORTED,

    LOST_MESSAGES,

    /**
     * Server or client initiated the close.
     */
    CLOSED_BY_CONTROLLER,

    /**
     * The session was closed in a server cluster due to a fail-over.
     */
    FAILED_OVER,

    /**
     * The session was taken over by a client.
     */
    SESSION_TAKEN_OVER;

    /**
     * Is this close reason recoverable?
     *
     * @return true if recoverable, otherwise false.
     */
    public boolean isRecoverable() {
        // Only these three reasons return true. Every other reason, including CLOSED_BY_CLIENT and
        // SESSION_TAKEN_OVER, is treated as not recoverable.
        return
            this == CONNECTION_LOST ||
            this == IO_EXCEPTION ||
            this == CLIENT_UNRESPONSIVE;
    }

    /**
     * Is this close reason recoverable when working with a Diffusion cluster?
     *
     * @return true if recoverable, otherwise false.
     */
    public boolean isClusteringRecoverable() {
        // FAILED_OVER counts as recoverable only here, in a cluster, where another server can take
        // the session back. isRecoverable() still returns false for it.
        return isRecoverable() || this == FAILED_OVER;
    }

}
