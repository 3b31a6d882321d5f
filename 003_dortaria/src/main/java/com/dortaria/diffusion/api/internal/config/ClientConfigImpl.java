/*
 * Client-side root configuration: the constructor adds one connection type, tagged as client,
 * publisher and socket, to the connection-type list it inherits, and the two overrides fix the
 * side this config reports as client, never server.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.config.ClientConfig;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeImpl;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypes;

/**
 * Customises RootConfig for the client-side.
 *
 */
public final class ClientConfigImpl extends RootConfigImpl implements ClientConfig {

    /**
     * Constructor. Registers the publisher client connection type.
     */
    public ClientConfigImpl() {
        super();
        ConnectionTypes types = getConnectionTypes();
        ConnectionTypeImpl publisher = new ConnectionTypeImpl("Publisher Client", (byte) 16, null, 10);
        publisher.addCategory(ConnectionCategory.CLIENT);
        publisher.addCategory(ConnectionCategory.PUBLISHER);
        publisher.addCategory(ConnectionCategory.SOCKET);
        // The type is added only after all three categories are set, so it is complete when it
        // enters the list; this runs in every constructor call, so each instance carries it.
        types.add(publisher);
    }

    /**
     * @see com.dortaria.diffusion.api.internal.config.RootConfigImpl#isServer()
     * {@inheritDoc}
     */
    @Override
    public boolean isServer() {
        return false;
    }

    /**
     * @see com.dortaria.diffusion.api.internal.config.RootConfigImpl#isClient()
     * {@inheritDoc}
     */
    @Override
    public boolean isClient() {
        return true;
    }

}
