package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RemoteServerDefinition}: a remote server entity
 * with the credentials used to connect to it.
 */
@Immutable
public final class RemoteServerDefinitionImpl extends RemoteServerImpl implements RemoteServerDefinition {

    private final Credentials theCredentials;

    /**
     * Constructor.
     *
     * @param type the remote server type
     * @param name the remote server name
     * @param urls the URLs, or for a secondary acceptor the primary host name
     * @param principal the principal used to connect
     * @param connectionOptions the connection options
     * @param filter the missing topic notification filter
     * @param connector the connector of a primary initiator
     * @param credentials the credentials used to connect
     */
    public RemoteServerDefinitionImpl(
        RemoteServers.RemoteServer.Type type,
        String name,
        List<String> urls,
        String principal,
        Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions,
        String filter,
        String connector,
        Credentials credentials) {

        super(type, name, urls, principal, connectionOptions, filter, connector);
        theCredentials = credentials;
    }

    @Override
    public Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    public RemoteServerDefinition withOptions(Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions) {
        return new RemoteServerDefinitionImpl(
            getType(),
            getName(),
            getUrls(),
            getPrincipal(),
            connectionOptions,
            getMissingTopicNotificationFilter(),
            getConnector(),
            theCredentials);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(theCredentials);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RemoteServerDefinitionImpl &&
            super.equals(obj) &&
            Objects.equals(theCredentials, ((RemoteServerDefinitionImpl) obj).theCredentials);
    }
}
