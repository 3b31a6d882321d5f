package com.dortaria.diffusion.io.message;

/**
 * The reason that a message channel is closed
 */
public enum MessageChannelClosedReason {

	/**
	 * The connection has been lost unexpectedly.
	 */
	CONNECTION_LOST,

	/**
	 * Errors during write phase
	 */
	WRITE_ERROR,

    /**
     * Errors during read phase
     */
    READ_ERROR,

	/**
	 * The connectee has rejected the connection
	 */
	CONNECTION_REJECTED,

	/**
	 * The connectee has not responded to a ping
	 */
	CONNECTION_UNRESPONSIVE,

	/**
	 * The remote end has requested the close.
	 */
	REMOTE_CLOSE_REQUESTED,

	/**
	 * A number of reason why we've initiated the close.
	 */
	LOCAL_CLOSE_REQUESTED,

	/**
	 * A single frame exceeds a limit.
	 */
	INBOUND_MESSAGE_SIZE_ERROR,

	/**
	 * If a single frame exceeds a limit then we can't make progress.
	 */
	OUTBOUND_MESSAGE_SIZE_ERROR,

	/**
	 * We've detected a protocol error.
	 */
	PROTOCOL_ERROR,

	/**
	 * We have not been able to write to this channel
	 */
	WRITE_TIMEOUT,

    /**
     * We were not able to read in time
     */
    READ_TIMEOUT,

	/**
	 * The server has requested a close down - Diffusion is being shutdown
	 */
	CLOSEDOWN,

	/**
	 * This channel has been closed because of an unexpected error.
	 */
    UNEXPECTED_ERROR,

    /**
     * Messages were received out of sequence
     */
    SEQUENCE_ERROR,

    /**
     * Connectio timeout expired
     */
    CONNECTIO_TIMEOUT,

    /**
     * Unexpected EOF on write
     */
    WRITE_EOF,

    /**
     * Unexpected EOF on read
     */
    READ_EOF,
}
