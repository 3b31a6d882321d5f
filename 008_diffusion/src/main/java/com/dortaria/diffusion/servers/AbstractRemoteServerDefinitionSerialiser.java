package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for {@link RemoteServerDefinition} serialisers: the remote
 * server, as its protocol version writes it, followed by the credentials.
 */
abstract class AbstractRemoteServerDefinitionSerialiser extends AbstractSerialiser<RemoteServerDefinition> {

    private final AbstractRemoteServerSerialiser theRemoteServerSerialiser;
    private final CredentialsSerialiser theCredentialsSerialiser;

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser The serialiser to use to serialise a remote server.
     * @param credentialsSerialiser The serialiser to use to serialise the credentials.
     */
    AbstractRemoteServerDefinitionSerialiser(
        final AbstractRemoteServerSerialiser remoteServerSerialiser,
        final CredentialsSerialiser credentialsSerialiser) {

        super(RemoteServerDefinition.class);
        theRemoteServerSerialiser = remoteServerSerialiser;
        theCredentialsSerialiser = credentialsSerialiser;
    }

    @Override
    public final void write(OutputStream out, RemoteServerDefinition value) throws IOException {
        theRemoteServerSerialiser.write(out, value);
        theCredentialsSerialiser.write(out, value.getCredentials());
    }

    @Override
    protected final RemoteServerDefinition readUnchecked(final InputStream in) throws IOException {
        final RemoteServerImpl remoteServer = (RemoteServerImpl) theRemoteServerSerialiser.read(in);
        final Credentials credentials = theCredentialsSerialiser.read(in);

        return new RemoteServerDefinitionImpl(
            remoteServer.getType(),
            remoteServer.getName(),
            remoteServer.getUrls(),
            remoteServer.getPrincipal(),
            remoteServer.getConnectionOptions(),
            remoteServer.getMissingTopicNotificationFilter(),
            remoteServer.getConnector(),
            credentials);
    }
}
