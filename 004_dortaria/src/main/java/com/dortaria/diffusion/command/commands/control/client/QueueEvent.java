package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.utils.tuple.EncodedEnum;

/**
 * Client queue threshold events.
 *
 */
public enum QueueEvent implements EncodedEnum<Byte> {
    /**
     * The lower threshold event has occurred
     */
    LOWER_THRESHOLD_CROSSED(0),

    /**
     * The upper threshold event has occurred
     */
    UPPER_THRESHOLD_CROSSED(1),
    ;

    private final byte code;

    private QueueEvent(int code) {
        // The code, not the ordinal, is the wire value. Codes must stay distinct and fit in a
        // byte.
        this.code = (byte) code;
    }

    @Override
    public Byte getValue() {
        return code;
    }
}
