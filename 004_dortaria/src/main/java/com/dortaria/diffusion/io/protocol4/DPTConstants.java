package com.dortaria.diffusion.io.protocol4;

/**
 * Constants used in DPT.
 */
public final class DPTConstants {
    /**
     * The width of the Message length field in bytes when not in ASCII mode.
     */
    public static final byte MESSAGE_LENGTH_WIDTH = 4;

    /**
     * The Message length width when in ASCII mode, as an ASCII digit character.
     */
    public static final byte MESSAGE_LENGTH_WIDTH_ASCII = 52;

    /**
     * The class only holds constants, so it is never instantiated.
     */
    private DPTConstants() {
    }
}
