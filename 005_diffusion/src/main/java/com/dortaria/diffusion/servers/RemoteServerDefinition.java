package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * The server's definition of a remote server of any type: what a client
 * sees of it, and the credentials the server connects with.
 */
public interface RemoteServerDefinition
    extends RemoteServers.PrimaryInitiator, RemoteServers.SecondaryAcceptor, RemoteServers.SecondaryInitiator {

    /**
     * @return the credentials used to connect to the remote server
     */
    Credentials getCredentials();

    /**
     * @param connectionOptions the connection options to use instead
     * @return a copy of this definition with the given connection options
     */
    RemoteServerDefinition withOptions(Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions);
}
