package com.dortaria.diffusion.sources;

import com.dortaria.diffusion.utils.tuple.EncodedEnum;

/**
 * State of a {@link TopicSource}.
 *
 */
public enum TopicSourceState implements EncodedEnum<Byte> {

    /** Topic source is in initialised state. */
    INIT(0, false),

    /** Topic source is in active state. */
    ACTIVE(1, true),

    /** Topic source was closed/deregistered. */
    CLOSED(2, false),

    /** Topic source is in standby state. */
    STANDBY(3, false);

    private final boolean active;
    private final byte code;

    /**
     * Constructor.
     *
     * @param code the encoded value of the state
     * @param active whether the state is an active one
     */
    TopicSourceState(int code, boolean active) {
        // The code is the encoded form on the wire. It is cast to byte, so codes must stay unique
        // and within byte range.
        this.code = (byte)code;
        // Only ACTIVE is marked active.
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public Byte getValue() {
        return code;
    }
}
