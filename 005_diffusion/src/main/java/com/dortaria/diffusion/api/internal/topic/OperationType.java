package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Internal operation type.
 */
public enum OperationType {

    /** Operation applied through crash file recovery. */
    FILE_RECOVERY,

    /** Operation applied because we accepted the master's operation into our store. */
    REPLICA,

    /** Operation applied as normal because it arrived from the application. */
    APPLICATION,

    /** Operation applied through shared store cluster recovery. */
    CLUSTER_RECOVERY,

    /** Operation applied as a fanout operation from the master. */
    FANOUT,

    /** Operation applied was due to file to cluster recovery. */
    FILE_TO_CLUSTER,

    /** Derived topic value changed. */
    TOPIC_VIEW,

    /** Derived topic value changed during evaluation. */
    TOPIC_VIEW_IMMEDIATE
    ;

    /**
     * These byte codes are the serialised form. Changing or reusing a code would misread bytes
     * already written. Each new constant needs its own entry, or toByte and fromByte cannot map
     * it. Codes start at 0x01, not zero.
     */
    private static final EnumConverter<OperationType> CONVERTER =
        new EnumConverter.Builder<OperationType>(OperationType.class)
        .bimap(0x01, FILE_RECOVERY)
        .bimap(0x02, REPLICA)
        .bimap(0x03, APPLICATION)
        .bimap(0x04, CLUSTER_RECOVERY)
        .bimap(0x05, FANOUT)
        .bimap(0x06, FILE_TO_CLUSTER)
        .bimap(0x07, TOPIC_VIEW)
        .bimap(0x08, TOPIC_VIEW_IMMEDIATE)
        .build();

    /**
     * @return the byte value of the operation type.
     */
    public final byte toByte() {
        return CONVERTER.toByte(this);
    }

    /**
     * Read the operation type from the byte value.
     *
     * @param byteValue the byte value of the operation type to read.
     * @return the operation type.
     */
    public static OperationType fromByte(byte byteValue) {
        return CONVERTER.fromByte(byteValue);
    }
}
