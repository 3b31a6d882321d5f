package com.dortaria.diffusion.api.internal.connection;

/**
 * Provides the connection type and client type that this library presents
 * when it connects to a server.
 */
public final class ConnectionTypeProvider {

    private ConnectionTypeProvider() {
    }

    /**
     * @return the connection type of this Java client library
     */
    public static InternalConnectionType connectionType() {
        return InternalConnectionType.WEBSOCKET_JAVA_CLIENT;
    }

    /**
     * @return the client type of {@link #connectionType()}
     */
    public static ClientType clientType() {
        return connectionType().getClientType();
    }
}
