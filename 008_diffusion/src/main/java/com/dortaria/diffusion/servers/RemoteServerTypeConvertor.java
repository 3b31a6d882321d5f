package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Converts remote server types to and from the byte codes that the remote
 * server serialisers write.
 */
final class RemoteServerTypeConvertor {

    private static final EnumConverter<Type> CONVERTER =
        new EnumConverter.Builder<>(Type.class)
            .bimap((byte) 0, Type.SECONDARY_INITIATOR)
            .bimap((byte) 1, Type.PRIMARY_INITIATOR)
            .bimap((byte) 2, Type.SECONDARY_ACCEPTOR)
            .build();

    private RemoteServerTypeConvertor() {
    }

    static Type fromByte(byte byteValue) {
        return CONVERTER.fromByte(byteValue);
    }

    static byte toByte(Type type) {
        return CONVERTER.toByte(type);
    }
}
