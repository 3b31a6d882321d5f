package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.ClientLocation;
import com.dortaria.diffusion.client.details.ClientSummary;

/**
 * Interface for objects that can supply details to create a {@link SessionDetails} object.
 *
 */
public interface SessionDetailsSource {

    /**
     * Return information used in client's session properties
     *
     * @return ClientSummary normally extracted from the Property map sent
     * from the client when creating the session.
     */
    ClientSummary getClientSummary();

    /**
     * Return information about the client's location.
     *
     * @return ClientLocation object that is stored in the server's
     * session store.
     */
    ClientLocation getClientLocation();

    /**
     * @return connector on which the client connected.
     */
    String getConnectorName();


}
