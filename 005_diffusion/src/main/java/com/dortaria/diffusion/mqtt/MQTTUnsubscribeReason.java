package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * MQTT UNSUBACK reason codes.
 */
public enum MQTTUnsubscribeReason {
    /**
     * Unsubscription succeeded.
     */
    SUCCESS,

    /**
     * The subscription was not found.
     */
    NO_SUBSCRIPTION_EXISTED,

    /**
     * Authorization failed, the client is not allowed to unsubscribe.
     */
    NOT_AUTHORIZED,

    /**
     * The topic filter was not in the correct format or not allowed etc.
     */
    TOPIC_FILTER_INVALID;

    /**
     * Wire codes for UNSUBACK. toByte depends on every constant being mapped here, so a new
     * constant needs a code as well.
     */
    private static final EnumConverter<MQTTUnsubscribeReason> CONVERTER =
        new EnumConverter.Builder<>(MQTTUnsubscribeReason.class)
            .bimap((byte) 0x00, SUCCESS)
            .bimap((byte) 0x11, NO_SUBSCRIPTION_EXISTED)
            .bimap(0x87, NOT_AUTHORIZED)
            .bimap(0x8f, TOPIC_FILTER_INVALID)
            .build();

    /**
     * @return the byte representing the reason.
     */
    public byte toByte() {
        return CONVERTER.toByte(this);
    }
}
