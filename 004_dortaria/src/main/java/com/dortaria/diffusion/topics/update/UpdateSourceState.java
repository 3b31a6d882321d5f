package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.utils.tuple.EncodedEnum;

/**
 * States of an update source.
 */
public enum UpdateSourceState implements EncodedEnum<Byte> {

    /**
     * The initial state of the source.
     */
    INIT(0, false),

    /**
     * The source is registered as active.
     */
    ACTIVE(1, true),

    /**
     * The source is closed.
     */
    CLOSED(2, false),

    /**
     * The source is registered as standby.
     */
    STANDBY(3, false);

    private final boolean active;
    private final byte code;

    UpdateSourceState(int code, boolean active) {
        // These codes are the single byte sent by the state serialiser, so changing one changes
        // the encoding. Values 0 to 3 fit a byte unchanged.
        this.code = (byte) code;
        this.active = active;
    }

    /**
     * Is this an active registered update source.
     *
     * @return true iff the source is registered as active.
     */
    public boolean isActive() {
        // Only ACTIVE is true; STANDBY and the other states report false.
        return active;
    }

    @Override
    public Byte getValue() {
        return code;
    }

}
