package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Converter for {@link SerialisedKey.Type}
 *
 */
public final class SerialisedKeyTypeConverter {

    /**
     * The byte values are the wire form. Never renumber an existing entry. Each constant added to
     * SerialisedKey.Type needs a new, unused byte here. The explicit numbers keep the encoding
     * independent of the order in which the enum declares its constants.
     */
    private static final EnumConverter<SerialisedKey.Type> TYPE_CONVERTER = new EnumConverter.Builder<>(SerialisedKey.Type.class)
        .bimap(0, SerialisedKey.Type.SECURITY_STORE)
        .bimap(1, SerialisedKey.Type.TOPIC_VIEW)
        .bimap(2, SerialisedKey.Type.SESSION_METRIC_COLLECTOR)
        .bimap(3, SerialisedKey.Type.TOPIC_METRIC_COLLECTOR)
        .bimap(4, SerialisedKey.Type.SECURITY_STORE_UPDATE)
        .bimap(5, SerialisedKey.Type.REMOTE_SERVER)
        .bimap(6, SerialisedKey.Type.GATEWAY_CLIENT)
        .bimap(7, SerialisedKey.Type.BRANCH_MAPPING_TABLE)
        .bimap(8, SerialisedKey.Type.METRIC_ALERT)
        .build();

    /**
     * This class only holds static helpers, so it cannot be instantiated.
     */
    private SerialisedKeyTypeConverter() {
    }

    /**
     * From Byte.
     * @param byteValue The byte used to represent the key type.
     * @return a {@link SerialisedKey.Type}
     */
    public static SerialisedKey.Type fromByte(byte byteValue) {
        return TYPE_CONVERTER.fromByte(byteValue);
    }

    /**
     * To byte.
     * @param keyType The {@link SerialisedKey.Type}
     * @return the byte used by the communications layer to refer to this enum value.
     */
    public static byte toByte(SerialisedKey.Type keyType) {
        return TYPE_CONVERTER.toByte(keyType);
    }
}
