package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The fields of a session record in a multiplexer diagnostic report.
 */
public enum SessionFields {
    /** The identity of the multiplexer client. */
    ID,

    /** Whether the client is marked for processing. */
    REQUIRES_PROCESSING,

    /** The type of session. */
    TYPE,

    /** The description of the client. */
    DESCRIPTION,

    /** The size of the outbound message queue. */
    MQ_SIZE,

    /** The largest size the outbound message queue has reached. */
    MQ_LARGEST,

    /** The sequence number of the outbound message queue. */
    MQ_SEQUENCE,

    /** The size of the recovery buffer. */
    RECOVERY_BUFFER_SIZE,

    /** The message channel. */
    MESSAGE_CHANNEL
}
