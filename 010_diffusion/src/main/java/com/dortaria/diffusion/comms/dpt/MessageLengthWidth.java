package com.dortaria.diffusion.comms.dpt;

/**
 * Common constants used in DPT protocols.
 */
public final class MessageLengthWidth {
    /**
     * The number of bytes to represent message length.
     */
    public static final byte MESSAGE_LENGTH_WIDTH = 4;

    /**
     * The message length width as an ASCII character.
     */
    public static final byte MESSAGE_LENGTH_WIDTH_ASCII = 52;

    /**
     * Constants only, no instances. MESSAGE_LENGTH_WIDTH_ASCII, 52, is the character '4', so both
     * constants must change together.
     */
    private MessageLengthWidth() {
    }
}
