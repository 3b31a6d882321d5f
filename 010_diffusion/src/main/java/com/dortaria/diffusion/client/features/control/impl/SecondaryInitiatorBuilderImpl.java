/*
 * Collects optional settings for a secondary initiator, and build combines them with a server name
 * and a URL into a RemoteServerDefinitionImpl of type SECONDARY_INITIATOR. The setters may be
 * called in any order and repeated, with the last value winning. build leaves the state as it is,
 * so the settings carry over to every later definition built from this builder.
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
 * Builder of secondary initiator definitions.
 */
@NotThreadSafe
public final class SecondaryInitiatorBuilderImpl implements RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder {

    /**
     * Parses the missing topic notification filters of the definitions.
     */
    private final TopicSelectors topicSelectors;

    /**
     * If a setter is never called, the definition gets an empty principal, no credentials, an
     * empty option map and a null filter.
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
    public SecondaryInitiatorBuilderImpl(TopicSelectors topicSelectors) {
        this.topicSelectors = Objects.requireNonNull(topicSelectors, "topicSelectors is null");
    }

    @Override
    public RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder principal(String principal) {
        this.principal = Objects.requireNonNull(principal, "principal is null");
        return this;
    }

    @Override
    public RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder credentials(Credentials credentials) {
        this.credentials = Objects.requireNonNull(credentials, "credentials is null");
        return this;
    }

    @Override
    public RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder connectionOptions(
        Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions) {
        // The map is stored by reference, so changes the caller makes to it before build are seen
        // when the definition is made.
        this.connectionOptions = Objects.requireNonNull(connectionOptions, "connectionOptions is null");
        return this;
    }

    @Override
    public RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder missingTopicNotificationFilter(String filter) {
        // The filter is parsed only to check it, and the parse result is thrown away. If parse
        // throws, the previous filter is kept. Passing null skips the check and removes any
        // earlier filter.
        if (filter != null) {
            topicSelectors.parse(filter);
        }
        missingTopicNotificationFilter = filter;
        return this;
    }

    @Override
    public RemoteServers.SecondaryInitiator build(String name, String url) {
        // The URL is wrapped as a single-element list, which is the definition's only address. The
        // other fields are whatever the setters last stored.
        return new RemoteServerDefinitionImpl(
            RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR,
            Objects.requireNonNull(name, "name is null"),
            Collections.singletonList(Objects.requireNonNull(url, "url is null")),
            principal,
            connectionOptions,
            missingTopicNotificationFilter,
            null,
            credentials);
    }
}
