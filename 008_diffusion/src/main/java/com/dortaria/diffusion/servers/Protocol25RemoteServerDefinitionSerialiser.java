package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * Serialiser of {@link RemoteServerDefinition} for protocol version 25.
 */
@CommandSerialiser(
    spec = "protocol25-remote-server-definition",
    valueType = RemoteServerDefinition.class)
public final class Protocol25RemoteServerDefinitionSerialiser extends AbstractRemoteServerDefinitionSerialiser {

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser The serialiser to use to serialise a remote server.
     * @param credentialsSerialiser The serialiser to use to serialise the credentials.
     */
    public Protocol25RemoteServerDefinitionSerialiser(
        final Protocol25RemoteServerSerialiser remoteServerSerialiser,
        final CredentialsSerialiser credentialsSerialiser) {

        super(remoteServerSerialiser, credentialsSerialiser);
    }
}
