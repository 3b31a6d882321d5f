package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.management.Description;

/**
 * Data is published and updated using a publisher associated with a topic in the
 * topic tree. Each ClientMultiplexer can represent one or more clients connected to the
 * server.
 *
 */
public interface ClientMultiplexer {

    /**
     * Returns the name of the ClientMultiplexer
     *
     * @return a String containing the name of this ClientMultiplexer
     */
    @Description("The Multiplexer name")
    String getName();

    /**
     * Returns the number of Clients currently assigned to the ClientMultiplexer
     *
     * @return an integer
     */
    @Description("The current number of clients assigned to multiplexer")
    int getNumberOfClients();
}
