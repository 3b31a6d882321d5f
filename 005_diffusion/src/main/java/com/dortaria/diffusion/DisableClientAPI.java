/*
 * Stands in for the client library's Implementation once the server has stopped, so any later call
 * to a client factory, builder or conversion fails straight away instead of reaching server
 * internals. It holds no state: each method ignores its arguments and throws a fresh exception
 * built by disallowed().
 */
package com.dortaria.diffusion;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.Set;

/**
 * All methods in the class throw an {@link IllegalStateException}.
 * It is used to disable the Client Session API after the server has stopped.
 *
 *
 */
final class DisableClientAPI implements com.dortaria.diffusion.client.Diffusion.Implementation {

    @Override
    public SessionFactory getSessionFactory() {
        throw disallowed();
    }

    @Override
    public Credentials.Factory getCredentialsFactory() {
        throw disallowed();
    }

    @Override
    public TopicSelectors getTopicSelectors() {
        throw disallowed();
    }

    @Override
    public ProxyAuthenticationFactory getProxyAuthenticationFactory() {
        throw disallowed();
    }

    @Override
    public DataTypes getDataTypes() {
        throw disallowed();
    }

    @Override
    public TopicSpecification newTopicSpecification(TopicType topicType) {
        throw disallowed();
    }

    @Override
    public UpdateConstraint.Factory updateConstraints() {
        throw disallowed();
    }

    /**
     * Even the plain string conversions here fail, whatever their argument, including null.
     */
    @Override
    public Set<String> stringToRoles(String roles) {
        throw disallowed();
    }

    @Override
    public String rolesToString(Set<String> roles) {
        throw disallowed();
    }

    @Override
    public String escape(String string) {
        throw disallowed();
    }

    @Override
    public SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder() {
        throw disallowed();
    }

    @Override
    public Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder() {
        throw disallowed();
    }

    @Override
    public Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder() {
        throw disallowed();
    }

    /**
     * Behaves like every other method here: no builder is ever returned.
     */
    public RemoteServers.RemoteServer.Builder newRemoteServerBuilder() {
        throw disallowed();
    }

    /**
     * The declared IllegalArgumentException is never thrown; callers get IllegalStateException
     * whatever builderInterface is passed.
     */
    @Override
    public <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(Class<B> builderInterface)
        throws IllegalArgumentException {
        throw disallowed();
    }

    @Override
    public ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder() {
        throw disallowed();
    }

    /**
     * The input string is never parsed, so malformed and valid identifiers fail alike with
     * IllegalStateException.
     */
    @Override
    public SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException {
        throw disallowed();
    }

    /**
     * Returns rather than throws, so each caller writes "throw disallowed()" and the compiler sees
     * every method end in a throw, needing no dummy return value; building a new instance per call
     * gives each failure its own stack trace.
     */
    private static IllegalStateException disallowed() {
        return new IllegalStateException("This API cannot be used after the server has stopped");
    }

}
