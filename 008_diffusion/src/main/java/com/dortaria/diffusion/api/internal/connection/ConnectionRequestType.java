package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Request type when creating network connections.
 */
public enum ConnectionRequestType {

    /**
     * A new session.
     */
    CONNECT,

    /**
     * Join an existing session.
     */
    RECONNECT,

    /**
     * Request that the server attempts to create a network connection back to
     * the client.
     */
    REVERSE_CONNECT;

    /**
     * The {@link EnumConverter}.
     */
    public static final EnumConverter<ConnectionRequestType> TYPE_CONVERTER =
            new EnumConverter.Builder<>(ConnectionRequestType.class)
                    .bimap(0, CONNECT)
                    .bimap(1, RECONNECT)
                    .bimap(2, REVERSE_CONNECT)
                    .build();
}
