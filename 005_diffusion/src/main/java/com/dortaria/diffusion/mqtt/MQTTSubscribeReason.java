/*
 * Reason codes for acknowledging each filter of a subscribe request, bound to wire bytes by one
 * converter table; toByte returns, for example, 0 for GRANTED_QOS0 and 0x8f for
 * TOPIC_FILTER_INVALID.
 */
package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Possible reason codes in a packet acknowledging a subscribe request.
 *
 */
public enum MQTTSubscribeReason {
    GRANTED_QOS0,
    NOT_AUTHORIZED,
    TOPIC_FILTER_INVALID;

    private static final EnumConverter<MQTTSubscribeReason> CONVERTER =
            new EnumConverter.Builder<MQTTSubscribeReason>(MQTTSubscribeReason.class)
                .bimap(0, GRANTED_QOS0)
                .bimap(0x87, NOT_AUTHORIZED)
                .bimap(0x8f, TOPIC_FILTER_INVALID)
                .build();

    public byte toByte() {
        return CONVERTER.toByte(this);
    }
}
