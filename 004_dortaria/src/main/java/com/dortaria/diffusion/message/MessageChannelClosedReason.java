package com.dortaria.diffusion.message;

/**
 * Why a MessageChannel closed. It is passed to MessageChannel.close and reported through
 * MessageChannelListener.messageChannelClosed.
 */
public enum MessageChannelClosedReason {
    /**
     * Remote connection closed due to network issues.
     */
    CONNECTION_LOST,

    /**
     * Bad write
     */
    WRITE_ERROR,

    /**
     * Bad read
     */
    READ_ERROR,

    /**
     * The remote peer requested the connection to be closed.
     */
    REMOTE_CLOSE_REQUESTED,

    /**
     * We requested the connection to be closed.
     */
    LOCAL_CLOSE_REQUESTED,

    /**
     * An unexpected - usually fatal - error occurred.
     */
    UNEXPECTED_ERROR,

    /**
     * A messaging sequence error was detected. There may be a timeout.
     */
    SEQUENCE_ERROR_TIMEOUT,

    /**
     * A messaging sequence error was detected. Duplicate messages found.
     */
    SEQUENCE_ERROR_DUPLICATE,

    /**
     * Closed because of idle connection
     */
    IDLE_CONNECTION,

    /**
     * The connecting client has provided a Session ID that is unknown to the
     * server.
     */
    SESSION_UNKNOWN_TO_SERVER,


    /**
     * Message is too large to encode
     */

    MESSAGE_TOO_LARGE,

    /**
     * Queue limit was exceeded
     */

    MESSAGE_QUEUE_LIMIT_REACHED,

    /**
     * Messages sent to the peer were lost and cannot be recovered
     */

    MESSAGES_LOST
}
