package com.dortaria.diffusion.comms.connection;

/**
 * Constant values used in the protocol.
 *
 */
public final class Protocol4Constants {
    /**
     * Message Separator.
     */
    public static final byte P4_MESSAGE_SEPARATOR = 0;

    /**
     * Record Delimiter.
     */
    public static final byte P4_RECORD_DELIMITER = 1;

    /**
     * Field Delimiter.
     */
    public static final byte P4_FIELD_DELIMITER = 2;

    /**
     * Holds constants only. The private constructor stops instances from being made.
     */
    private Protocol4Constants() {
        // Nothing to do
    }
}
