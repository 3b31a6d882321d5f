package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * Serialiser of {@link RemoteServerDefinition} for protocol version 23.
 */
@CommandSerialiser(
    spec = "protocol23-remote-server-definition",
    valueType = RemoteServerDefinition.class)
public final class Protocol23RemoteServerDefinitionSerialiser extends AbstractRemoteServerDefinitionSerialiser {

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser The serialiser to use to serialise a remote server.
     * @param credentialsSerialiser The serialiser to use to serialise the credentials.
     */
    public Protocol23RemoteServerDefinitionSerialiser(
        final Protocol23RemoteServerSerialiser remoteServerSerialiser,
        final CredentialsSerialiser credentialsSerialiser) {

        super(remoteServerSerialiser, credentialsSerialiser);
    }
}
