/*
 * Maps remote server connection options to the byte codes that are written on the stream, and back
 * again, through one shared static table.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionOption;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Converts remote server connection options to and from the byte codes that
 * the remote server serialisers write.
 */
final class RemoteServerConnectionOptionConverter {

    /**
     * These bytes are what gets encoded, so both peers must use the same numbering. For example,
     * RETRY_DELAY always travels as 1, and changing that would make older data decode as a
     * different option.
     */
    private static final EnumConverter<ConnectionOption> CONVERTER =
        new EnumConverter.Builder<>(ConnectionOption.class)
            .bimap((byte) 0, ConnectionOption.RECONNECTION_TIMEOUT)
            .bimap((byte) 1, ConnectionOption.RETRY_DELAY)
            .bimap((byte) 2, ConnectionOption.RECOVERY_BUFFER_SIZE)
            .bimap((byte) 3, ConnectionOption.INPUT_BUFFER_SIZE)
            .bimap((byte) 4, ConnectionOption.OUTPUT_BUFFER_SIZE)
            .bimap((byte) 5, ConnectionOption.MAXIMUM_QUEUE_SIZE)
            .bimap((byte) 6, ConnectionOption.CONNECTION_TIMEOUT)
            .bimap((byte) 7, ConnectionOption.WRITE_TIMEOUT)
            .build();

    /**
     * Private, because the class holds only static helpers and is never instantiated.
     */
    private RemoteServerConnectionOptionConverter() {
    }

    static ConnectionOption fromByte(byte byteValue) {
        return CONVERTER.fromByte(byteValue);
    }

    static byte toByte(ConnectionOption option) {
        return CONVERTER.toByte(option);
    }
}
