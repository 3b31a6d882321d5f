package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.ServerConnection;

/**
 * Interface to define a connection to a server within the context of a {@link Publisher}.
 */
public interface PublisherServerConnection
    extends ServerConnection {

    /**
     * Get how this connection will treat failures.
     * 
     * @return How the connection will treat failures.
     */
    PublisherServerConnectionFailPolicy getFailPolicy();

    /**
     * Set how this connection will treat failures.
     * 
     * @param failPolicy How the connection will treat failures
     */
    void setFailPolicy(final PublisherServerConnectionFailPolicy failPolicy);
}
