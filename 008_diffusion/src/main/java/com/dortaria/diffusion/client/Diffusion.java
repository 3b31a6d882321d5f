package com.dortaria.diffusion.client;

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

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

/**
 * A factory from which global objects can be obtained.
 *
 */
@SuppressWarnings("unchecked")
public enum Diffusion {
    /**
     * Singleton to access the components.
     */
    GLOBALS;

    /**
     * The delegate implementation instance.
     */
    private Implementation delegate;

    /**
     * Constructor.
     */
    Diffusion() {
        // The implementation is named by a string and loaded reflectively, so this enum has no
        // compile-time dependency on that class.
        String implementation = "com.dortaria.diffusion.client.impl.SessionGlobals";

        // This runs once, during initialization of the enum class. That happens on the first call
        // to any static method below.
        try {
            // This cast is unchecked because of erasure. A loaded class that does not implement
            // Implementation fails at the assignment below with a ClassCastException, and that
            // exception is not in the catch list.
            Class<? extends Implementation> clazz = (Class<? extends Implementation>) getClass()
                    .getClassLoader()
                    .loadClass(implementation);
            // The class needs a no-argument constructor that this class loader can reach.
            // Otherwise NoSuchMethodException or IllegalAccessException is raised, and both are
            // wrapped below.
            delegate = clazz.getDeclaredConstructor()
                    .newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException |
                 InstantiationException | InvocationTargetException e) {
            // Throwing from an enum constructor fails class initialization. The first caller sees
            // ExceptionInInitializerError, and every later use of Diffusion sees
            // NoClassDefFoundError rather than a retry.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return sessions
     */
    public static SessionFactory sessions() {
        // Every accessor forwards to the single delegate and adds no checks of its own. Null
        // handling, caching and whether a new object is returned all follow the implementation.
        return GLOBALS.delegate.getSessionFactory();
    }

    /**
     * @return credentials factory
     */
    public static Credentials.Factory credentials() {
        return GLOBALS.delegate.getCredentialsFactory();
    }

    /**
     * @return topic selectors
     */
    public static TopicSelectors topicSelectors() {
        return GLOBALS.delegate.getTopicSelectors();
    }

    /**
     * @return proxy authentication factory
     */
    public static ProxyAuthenticationFactory proxyAuthentication() {
        return GLOBALS.delegate.getProxyAuthenticationFactory();
    }

    /**
     * @return datatypes
     */
    public static DataTypes dataTypes() {
        return GLOBALS.delegate.getDataTypes();
    }

    /**
     * The objective is for the script passed to parse to eventually mean the same subset of topic paths before and after
     * any escaping.
     *
     * @param script a valid topic selection script
     * @return an escaped version of script
     */
    public static String escape(String script) {
        // The script is passed through untouched. Escaping rules and their handling of invalid
        // input belong to the delegate.
        return GLOBALS.delegate.escape(script);
    }

    /**
     * @param topicType topic type.
     * @return new TopicSpecification
     */
    public static TopicSpecification newTopicSpecification(TopicType topicType) {
        return GLOBALS.delegate.newTopicSpecification(topicType);
    }

    /**
     * @return a new {@link com.dortaria.diffusion.client.features.UpdateConstraint.Factory
     * UpdateConstraintFactory}.
     */
    public static UpdateConstraint.Factory updateConstraints() {
        return GLOBALS.delegate.updateConstraints();
    }

    /**
     * Split a roles string into a set of roles.
     * <p>
     * Roles are separated by commas and an empty string indicates no roles.
     *
     * @param roles a comma-separated list of roles.
     * @return a set of role names.
     */
    public static Set<String> stringToRoles(final String roles) {
        // Splitting, trimming and the treatment of an empty string are all decided by the
        // delegate.
        return GLOBALS.delegate.stringToRoles(roles);
    }

    /**
     * Combine a set of roles into a single roles string.
     * <p>
     * The string is a comma-separated list of roles.
     *
     * @param roles a set of role names.
     * @return the of roles as a string.
     */
    public static String rolesToString(final Set<String> roles) {
        return GLOBALS.delegate.rolesToString(roles);
    }

    /**
     * @return a new {@link com.dortaria.diffusion.client.features.control.topics.SessionTrees
     * .BranchMappingTable.Builder BranchMappingTable.Builder}.
     */
    public static SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder() {
        return GLOBALS.delegate.newBranchMappingTableBuilder();
    }

    /**
     * @return a new {@link Metrics.SessionMetricCollector.Builder}.
     */
    public static Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder() {
        return GLOBALS.delegate.newSessionMetricCollectorBuilder();
    }

    /**
     * Inverse of {@link SessionId#toString()}.
     *
     * @param sessionIdAsString A string to be parsed, not null.
     * @return A non-null session ID.
     * @throws IllegalArgumentException If the string cannot be parsed as a session ID.
     */
    public static SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException {
        // A string that cannot be parsed is reported by the delegate as IllegalArgumentException,
        // as the method declares.
        return GLOBALS.delegate.sessionIdFromString(sessionIdAsString);
    }

    /**
     * @return a new {@link Metrics.TopicMetricCollector.Builder}.
     */
    public static Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder() {
        return GLOBALS.delegate.newTopicMetricCollectorBuilder();
    }

    /**
     * @param <B> the builder type
     * @param builderInterface the builder interface
     * @return a new remote server builder
     */
    public static <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(
        Class<B> builderInterface) throws IllegalArgumentException {
        // The builder type is chosen by the interface passed in. An interface the delegate cannot
        // supply leads to the declared IllegalArgumentException.
        return GLOBALS.delegate.newRemoteServerBuilder(builderInterface);
    }

    /**
     * @return a new session event parameters builder.
     */
    public static ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder() {
        return GLOBALS.delegate.newSessionEventParametersBuilder();
    }

    /**
     * The implementation to which the global factory methods delegate.
     */
    public interface Implementation {

        /**
         * @return a session factory
         */
        SessionFactory getSessionFactory();

        /**
         * @return a credentials factory
         */
        Credentials.Factory getCredentialsFactory();

        /**
         * @return a topic selector factory
         */
        TopicSelectors getTopicSelectors();

        /**
         * @return a proxy authentication factory
         */
        ProxyAuthenticationFactory getProxyAuthenticationFactory();

        /**
         * @return a datatypes
         */
        DataTypes getDataTypes();

        /**
         * @param topicType topic type
         * @return new TopicSpecification
         */
        TopicSpecification newTopicSpecification(TopicType topicType);

        /**
         * @return a new {@link com.dortaria.diffusion.client.features.UpdateConstraint.Factory
         * UpdateConstraintFactory}.
         */
        UpdateConstraint.Factory updateConstraints();

        /**
         * Split a roles string into a set of roles.
         * <p>
         * Roles are separated by commas and an empty string indicates no roles.
         *
         * @param roles a comma-separated list of roles.
         * @return a set of role names.
         */
        Set<String> stringToRoles(final String roles);

        /**
         * Combine a set of roles into a single roles string.
         * <p>
         * The string is a comma-separated list of roles.
         *
         * @param roles a set of role names.
         * @return the of roles as a string.
         */
        String rolesToString(final Set<String> roles);

        /**
         * The objective is for the script passed to parse to eventually mean the same subset of topic paths before and
         * after any escaping.
         *
         * @param string a valid topic selection script
         * @return an escaped version of script
         */
        String escape(String string);

        /**
         * @return a new {@link com.dortaria.diffusion.client.features.control.topics.SessionTrees
         * .BranchMappingTable.Builder BranchMappingTable.Builder}.
         */
        SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder();

        /**
         * @return a new {@link Metrics.SessionMetricCollector.Builder}.
         */
        Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder();

        /**
         * @return a new {@link Metrics.TopicMetricCollector.Builder}.
         */
        Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder();

        /**
         * @param <B> the builder type
         * @param builderInterface the builder interface
         * @return a new remote server builder
         */
        <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(
            Class<B> builderInterface) throws IllegalArgumentException;

        /**
         * @return a new session event parameters builder.
         */
        ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder();

        /**
         * See {@link Diffusion#sessionIdFromString(String)}.
         */
        SessionId sessionIdFromString(final String sessionIdAsString) throws IllegalArgumentException;
    }
}
