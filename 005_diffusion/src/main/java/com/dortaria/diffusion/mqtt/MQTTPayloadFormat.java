/*
 * Converts payload formats between enum constants and bytes using two tables. The MQTT table reads
 * the payload format indicator property, where only 0 and 1 are mapped and JSON has no MQTT code;
 * the other table is the internal form, where JSON is 0x80. A byte the chosen table cannot map
 * makes the converter throw IllegalArgumentException, rethrown as MQTTMalformedPacketException.
 */
package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

public enum MQTTPayloadFormat {
    UNSPECIFIED,
    UTF8,
    JSON;

    private static final EnumConverter<MQTTPayloadFormat> MQTT_CONVERTER =
            new EnumConverter.Builder<MQTTPayloadFormat>(MQTTPayloadFormat.class)
                .bimap(0, UNSPECIFIED)
                .bimap(1, UTF8)
                .unmapped(JSON)
                .build();

    private static final EnumConverter<MQTTPayloadFormat> CONVERTER =
            new EnumConverter.Builder<MQTTPayloadFormat>(MQTTPayloadFormat.class)
                .bimap(0, UNSPECIFIED)
                .bimap(1, UTF8)
                .bimap(0x80, JSON)
                .build();

    public static MQTTPayloadFormat fromMQTTByte(final byte b) throws MQTTMalformedPacketException {
        return fromByte(MQTT_CONVERTER, b);
    }

    public static MQTTPayloadFormat fromByte(final byte b) throws MQTTMalformedPacketException {
        return fromByte(CONVERTER, b);
    }
    private static MQTTPayloadFormat fromByte(
            final EnumConverter<MQTTPayloadFormat> converter, final byte b) throws MQTTMalformedPacketException {
        try {
            return converter.fromByte(b);
        }
        catch (final IllegalArgumentException e) {
            throw new MQTTMalformedPacketException("Unrecognized payload format indicator value: " + b);
        }
    }

    /**
     * Uses the internal table, so JSON encodes as 0x80 and not as an MQTT indicator value.
     */
    public byte toByte() {
        return CONVERTER.toByte(this);
    }
}
