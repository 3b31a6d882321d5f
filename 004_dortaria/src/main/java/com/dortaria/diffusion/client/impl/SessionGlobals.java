/*
 * Gives the public API one process-wide Diffusion.Implementation behind an object that forwards
 * every call to it. The first SessionGlobals constructed installs the client implementation if
 * none is set yet, and marks the globals as client-owned. The static set method installs another
 * implementation, but only while the client one has not been installed; its message asks for the
 * server to be started before the client API is used. Every forwarding method reads the static
 * volatile field, so a call made before any construction or set hits a null field and throws
 * NullPointerException.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.client.Diffusion;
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

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Holder for all the session-specific global objects.
 * <p>
 * Methods on this class are thread-safe.
 *
 */
@ThreadSafe
public final class SessionGlobals implements Diffusion.Implementation {

    /**
     * The instance.
     */
    @GuardedBy("Writes guarded by class.")
    private static volatile Diffusion.Implementation implementation;

    /**
     * Whether the global is for client use.
     */
    @GuardedBy("class")
    private static boolean client;

    /**
     * Construct an instance of the globals.
     */
    public SessionGlobals() {
        // Locking on the class, as the synchronized set does, makes the null check and both writes
        // one atomic step. Concurrent constructors therefore create at most one implementation,
        // and a concurrent set either runs first, so its instance is kept, or runs after and sees
        // client true.
        synchronized (SessionGlobals.class) {
            if (implementation == null) {
                implementation = SessionGlobalsImpl.createClientSessionGlobals();
                client = true;
            }
        }
    }

    /**
     * Set the globals to be based on the given implementation.
     *
     * @param instance
     *            the globals instance
     */
    public static synchronized void set(Diffusion.Implementation instance) {
        // Only the constructor sets client and nothing resets it, so once the client
        // implementation is installed every later call throws. Repeated calls before that point
        // simply replace the instance.
        if (client) {
            throw new IllegalStateException(
                    "The client implementation is already set. "
                    + "You must start the server before using the "
                    + "client API."
                    );
        }

        implementation = instance;
    }

    @Override
    public SessionFactory getSessionFactory() {
        // Each call re-reads the volatile field, so an instance installed by set after this object
        // was built is used by later calls.
        return implementation.getSessionFactory();
    }

    @Override
    public Credentials.Factory getCredentialsFactory() {
        return implementation.getCredentialsFactory();
    }

    @Override
    public TopicSelectors getTopicSelectors() {
        return implementation.getTopicSelectors();
    }

    @Override
    public ProxyAuthenticationFactory getProxyAuthenticationFactory() {
        return implementation.getProxyAuthenticationFactory();
    }

    /**
     * Returns the raw instance, which is null if neither the constructor nor set has run, whereas
     * the forwarding methods would throw in that case.
     */
    static Diffusion.Implementation getImplementation() {
        return implementation;
    }

    @Override
    public DataTypes getDataTypes() {
        return implementation.getDataTypes();
    }

    @Override
    public TopicSpecification newTopicSpecification(TopicType topicType) {
        return implementation.newTopicSpecification(topicType);
    }

    @Override
    public UpdateConstraint.Factory updateConstraints() {
        return implementation.updateConstraints();
    }

    @Override
    public Set<String> stringToRoles(String roles) {
        return implementation.stringToRoles(roles);
    }

    @Override
    public String rolesToString(Set<String> roles) {
        return implementation.rolesToString(roles);
    }

    @Override
    public String escape(String string) {
        return implementation.escape(string);
    }

    @Override
    public SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder() {
        return implementation.newBranchMappingTableBuilder();
    }

    @Override
    public Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder() {
        return implementation.newSessionMetricCollectorBuilder();
    }

    @Override
    public Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder() {
        return implementation.newTopicMetricCollectorBuilder();
    }

    @Override
    public <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(
        Class<B> builderInterface) throws IllegalArgumentException {
        return implementation.newRemoteServerBuilder(builderInterface);
    }

    @Override
    public ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder() {
        return implementation.newSessionEventParametersBuilder();
    }

    @Override
    public SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException {
        return implementation.sessionIdFromString(sessionIdAsString);
    }
}
