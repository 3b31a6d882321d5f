package com.dortaria.diffusion.io.protocol4;

/**
 * Constants used in protocol version 4 content encoding.
 */
public final class Protocol4Constants {

    /**
     * Message separator.
     *
     * <br>Marks the end of the <em>entire</em> message.
     */
    public static final byte P4_MESSAGE_SEPARATOR = 0x00;

    /**
     * Record delimiter.
     *
     * <br>Marks the end of each <em>record</em>.
     */
    public static final byte P4_RECORD_DELIMITER = 0x01;

    /**
     * Field delimiter.
     *
     * <br>Marks the end of each <em>field</em> within each <em>record</em>.
     */
    public static final byte P4_FIELD_DELIMITER = 0x02;

    /**
     * Hidden ctor.
     */
    private Protocol4Constants() {
    }
}
