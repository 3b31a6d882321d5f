/*
 * Reason codes for acknowledging a client publish, each bound to its wire byte by one converter
 * table; toByte looks the constant up there, so NOT_AUTHORIZED gives 0x87 and SUCCESS gives 0.
 */
package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Possible reason codes in a packet acknowledging a publish to topic.
 *
 */
public enum MQTTPubAckReason {
    SUCCESS,
    IMPLEMENTATION_SPECIFIC_ERROR,
    NOT_AUTHORIZED,
    TOPIC_NAME_INVALID;

    private static final EnumConverter<MQTTPubAckReason> CONVERTER =
            new EnumConverter.Builder<MQTTPubAckReason>(MQTTPubAckReason.class)
                .bimap(0, SUCCESS)
                .bimap(0x83, IMPLEMENTATION_SPECIFIC_ERROR)
                .bimap(0x87, NOT_AUTHORIZED)
                .bimap(0x90, TOPIC_NAME_INVALID)
                .build();

    public byte toByte() {
        return CONVERTER.toByte(this);
    }
}
