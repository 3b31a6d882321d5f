package com.dortaria.diffusion.sources.update;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.types.ByteEncodedEnum;

import net.jcip.annotations.Immutable;

/**
 * Result of a topic source update. Success or failure.
 */
@Immutable
public enum TopicSourceUpdateResponse implements ByteEncodedEnum {

    /** Update was performed. */
    SUCCESS(0, null),
    /** Request update type is incompatible with target topic type. */
    INCOMPATIBLE_UPDATE(1, TopicUpdateControl.INCOMPATIBLE_UPDATE),
    /** Update failed. */
    UPDATE_FAILED(2, TopicUpdateControl.UPDATE_FAILED),
    /** Supplied client is not a valid updater. */
    INVALID_UPDATER(3, TopicUpdateControl.INVALID_UPDATER),
    /** Target topic could not be found. */
    MISSING_TOPIC(4, TopicUpdateControl.MISSING_TOPIC),
    /** Invalid address. */
    INVALID_ADDRESS(5, TopicUpdateControl.INVALID_ADDRESS),
    /** Duplicate updates. */
    DUPLICATES(6, TopicUpdateControl.DUPLICATES);

    /**
     * The code is the byte sent on the wire and decoded through ByteEnumConverter. Codes must stay
     * unique and unchanged. They are narrowed from int to byte, so they must fit in -128 to 127.
     */
    private final byte code;
    private final ErrorReason reason;

    /** Constructor. */
    TopicSourceUpdateResponse(int code, ErrorReason reason) {
        this.reason = reason;
        this.code = (byte) code;
    }

    @Override
    public byte getCode() {
        return code;
    }

    /** Check if this response represents failure. */
    public boolean isError() {
        // Only SUCCESS is not an error. It is also the only constant whose reason is null.
        return this != SUCCESS;
    }

    /** Get the error reason behind a failure; null for success. */
    public ErrorReason getError() {
        return reason;
    }
}
