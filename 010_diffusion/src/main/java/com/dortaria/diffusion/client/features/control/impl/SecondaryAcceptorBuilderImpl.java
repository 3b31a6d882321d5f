/*
 * Collects optional settings for a secondary acceptor, and build combines them with a server name
 * and a primary host name into a RemoteServerDefinitionImpl of type SECONDARY_ACCEPTOR. The
 * setters may be called in any order and any number of times, and the last value wins. build does
 * not reset the settings, so one builder can produce several definitions that share them.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.servers.RemoteServerDefinitionImpl;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of secondary acceptor definitions.
 */
@NotThreadSafe
public final class SecondaryAcceptorBuilderImpl implements RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder {

    /**
     * Parses the missing topic notification filters of the definitions.
     */
    private final TopicSelectors topicSelectors;

    /**
     * These are the values used when a setter is never called: an empty principal, no credentials,
     * no connection options, and a null missing topic notification filter.
     */
    private String principal = "";
    private Credentials credentials = CredentialsImpl.NO_CREDENTIALS;
    private Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions = Collections.emptyMap();
    private String missingTopicNotificationFilter;

    /**
     * Constructor.
     *
     * @param topicSelectors parses the missing topic notification filters
     */
    public SecondaryAcceptorBuilderImpl(TopicSelectors topicSelectors) {
        this.topicSelectors = Objects.requireNonNull(topicSelectors, "topicSelectors is null");
    }

    @Override
    public RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder principal(String principal) {
        this.principal = Objects.requireNonNull(principal, "principal is null");
        return this;
    }

    @Override
    public RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder credentials(Credentials credentials) {
        this.credentials = Objects.requireNonNull(credentials, "credentials is null");
        return this;
    }

    @Override
    public RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder connectionOptions(
        Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions) {
        // The caller's map itself is kept, not a copy, so changes made to it before build show up
        // in the definition.
        this.connectionOptions = Objects.requireNonNull(connectionOptions, "connectionOptions is null");
        return this;
    }

    @Override
    public RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder missingTopicNotificationFilter(String filter) {
        // Parsing here is only a check, and the parsed result is discarded. If parse throws, the
        // field keeps its earlier filter. A null filter skips parsing and clears any earlier
        // filter.
        if (filter != null) {
            topicSelectors.parse(filter);
        }
        missingTopicNotificationFilter = filter;
        return this;
    }

    @Override
    public RemoteServers.SecondaryAcceptor build(String name, String primaryHostName) {
        // The primary host name becomes the only entry of the definition's address list. The
        // principal, options, filter and credentials come from the builder's current state.
        return new RemoteServerDefinitionImpl(
            RemoteServers.RemoteServer.Type.SECONDARY_ACCEPTOR,
            Objects.requireNonNull(name, "name is null"),
            Collections.singletonList(Objects.requireNonNull(primaryHostName, "primaryHostName is null")),
            principal,
            connectionOptions,
            missingTopicNotificationFilter,
            null,
            credentials);
    }
}
