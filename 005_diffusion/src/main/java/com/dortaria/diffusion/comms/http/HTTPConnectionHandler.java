package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.connector.ErrorListenerSupport;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;

/**
 * Interface that marks the class as a ReadChannelHandler that expects to handle
 * HTTP headers.
 *
 */
public interface HTTPConnectionHandler
        extends HTTPConnectionContext, ReadChannelHandler, ErrorListenerSupport {

    /**
     * Return the Connector that spawned this connection, if any.
     *
     * @return the Connector
     */
    Connector getConnector();

    /**
     * Associates an HTTPClient with this connection, so that all data received
     * by this connection should be written to the client.
     *
     * @param client the client for new reads
     */
    void setClientForPollingConnection(HTTPConnectionSession client);
}
