/*
 * Builds one dependency container whose components are shared by every session, and serves the
 * Diffusion.Implementation methods from it. On the client path, class names listed in a resource
 * are loaded and registered into a new caching, constructor-injecting, synchronizing container.
 * The constructor then adds the core shared components and a session container factory that runs a
 * per-session callback. On the server path, the server's own container is reused and the server
 * adds its own per-session configuration. The container starts lazily, under a lock, the first
 * time getSessionFactory or getTopicSelectors is called, directly or through a builder method that
 * needs topic selectors; the other getters resolve components without starting it.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.impl.PrimaryInitiatorBuilderImpl;
import com.dortaria.diffusion.client.features.control.impl.SecondaryAcceptorBuilderImpl;
import com.dortaria.diffusion.client.features.control.impl.SecondaryInitiatorBuilderImpl;
import com.dortaria.diffusion.client.features.control.impl.SessionEventParametersBuilder;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.internal.routing.InternedTopicSpecifications;
import com.dortaria.diffusion.client.internal.routing.TopicRoutingImpl;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.impl.OutboundSessions;
import com.dortaria.diffusion.client.session.impl.ProxyAuthenticationFactoryImpl;
import com.dortaria.diffusion.client.session.impl.SessionContainerFactory;
import com.dortaria.diffusion.client.session.impl.SessionContainerFactoryImpl;
import com.dortaria.diffusion.client.session.impl.SessionFactoryImpl;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.impl.TopicSelectorsImpl;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.client.v4.V4SessionFactory;
import com.dortaria.diffusion.comms.connection.CascadeDriverImpl;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactoryImpl;
import com.dortaria.diffusion.comms.connection.ReverseSecondaryConnectorImpl;
import com.dortaria.diffusion.connection.activity.monitor.ConnectionActivityMonitorFactoryImpl;
import com.dortaria.diffusion.constraints.ConstraintFactory;
import com.dortaria.diffusion.conversation.ConversationSetFactoryImpl;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.flowcontrol.QuadraticBackOffCalculator;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableBuilder;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorBuilder;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorBuilder;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;
import com.dortaria.diffusion.util.concurrent.scheduled.Periodic;
import com.dortaria.diffusion.util.concurrent.scheduled.PeriodicTaskStarter;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.classloader.RegisteredImplementations;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.lifecycle.CompositeLifecycleStrategy;
import org.picocontainer.lifecycle.JavaEE5LifecycleStrategy;
import org.picocontainer.lifecycle.StartableLifecycleStrategy;
import org.picocontainer.monitors.NullComponentMonitor;
import org.picocontainer.parameters.CollectionComponentParameter;
import org.picocontainer.parameters.ComponentParameter;
import org.picocontainer.parameters.ConstantParameter;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Session globals to hold all the dependencies which are shared between
 * the sessions.
 */
public class SessionGlobalsImpl implements Diffusion.Implementation {
    /**
     * Used to trace which components were resolved from a resource and to log a registration
     * failure before it is rethrown.
     */
    private static final Logger LOG =
        I18nLogger.getLogger(SessionGlobalsImpl.class);

    /**
     * Holds the container that was passed to the constructor, with the shared components added to
     * it. The session container factory is given the same container.
     */
    private final MutablePicoContainer dependencies;

    /**
     * Constructor.
     * @param container top level global session container
     * @param configureExtraSessionComponents for configuring each session container
     */
    private SessionGlobalsImpl(
        MutablePicoContainer container,
        Consumer<MutablePicoContainer> configureExtraSessionComponents) {

        // The factory is created before registration because it is added to the container as a
        // ready-made instance. It keeps the global container and the callback that fills in each
        // session container.
        final SessionContainerFactory sessionContainerFactory =
            new SessionContainerFactoryImpl(container, configureExtraSessionComponents);

        // Every class here is resolved by constructor injection from the other components.
        // PeriodicTaskStarter gets the default parameter for its first argument and a collection
        // of all Periodic components for its second. The WeakValueCache is registered under the
        // key "ts-cache" with a constant Long argument so the parser below can refer to it by that
        // key.
        dependencies = container
            .addComponent(NetworkChannelFactoryImpl.class)
            .addComponent(CascadeDriverImpl.class)
            .addComponent(ReverseSecondaryConnectorImpl.class)
            .addComponent(ConnectionActivityMonitorFactoryImpl.class)
            .addComponent(ConversationSetFactoryImpl.class)
            .addComponent(ConstraintFactory.class)
            .addComponent(CredentialsFactoryImpl.class)
            .addComponent(DataTypesImpl.class)
            .addComponent(PeriodicTaskStarter.class, PeriodicTaskStarter.class,
                ComponentParameter.DEFAULT, new CollectionComponentParameter(Periodic.class, false))
            .addComponent(ProxyAuthenticationFactoryImpl.class)
            .addComponent(QuadraticBackOffCalculator.class)
            .addComponent(new OutboundSessions())
            .addComponent(sessionContainerFactory)
            .addComponent(TopicSelectorsImpl.class)
            .addComponent(TopicTypeToDataType.class)
            .addComponent(V4SessionFactory.class)
            .addComponent(SessionFactoryImpl.class)
            .addComponent(
                "ts-cache", WeakValueCache.class, new ConstantParameter(Long.valueOf(30_000)))
            .addComponent(InternedTopicSpecifications.class)
            ;

        // A default parser is added only when none is registered yet, so one that comes from the
        // loaded component list or the server container is kept. Here container and dependencies
        // are the same object.
        if (dependencies.getComponentAdapters(TopicSelectorParser.class).isEmpty()) {
            container.addComponent(
                TopicSelectorParser.class,
                TopicSelectorParserImpl.class,
                new ComponentParameter("ts-cache"));
        }
    }

    /**
     * Package-level access to the shared container, returned as it is, whether or not it has been
     * started yet.
     */
    MutablePicoContainer getContainer() {
        return dependencies;
    }

    /**
     * Require the services are started.
     */
    private void requireServices() {
        // The check and the start happen under one lock on the container, so two threads making a
        // first call at the same moment cannot both start it.
        synchronized (dependencies) {
            if (!dependencies.getLifecycleState().isStarted()) {
                dependencies.start();
            }
        }
    }

    /**
     * Create session globals for the client.
     * @return the session globals.
     */
    public static SessionGlobalsImpl createClientSessionGlobals() {
        // Uses the default resource names for both the per-session components and the global
        // components.
        return createClientSessionGlobals(
            loadExtraSessionComponents(),
            "com/dortaria/diffusion/client/impl/global-components");
    }

    /**
     * Create session globals for the client.
     * @param extraSessionComponents the extra session components
     * @param globalComponents resource name listing the global components
     * @return the session globals.
     */
    static SessionGlobalsImpl createClientSessionGlobals(List<Class<?>> extraSessionComponents, String globalComponents) {
        List<Class<?>> components = loadComponents(globalComponents);

        // An empty list means the resource listed no components, and a client without them cannot
        // work, so creation stops here.
        if (components.isEmpty()) {
            throw new IllegalStateException("Client API components have not been loaded.");
        }

        // Caching gives one instance per component across all sessions. The composite lifecycle
        // lets a component start either by implementing Startable or by a @PostConstruct method.
        // Synchronizing guards the container against concurrent lookups.
        MutablePicoContainer dependencies =
            new PicoBuilder()
                .withCaching()
                .withConstructorInjection()
                // Client components start either as Startable or through @PostConstruct.
                .withLifecycle(new CompositeLifecycleStrategy(
                    new StartableLifecycleStrategy(new NullComponentMonitor()),
                    new JavaEE5LifecycleStrategy(new NullComponentMonitor())))
                .withSynchronizing()
                .build();

        for (Class<?> feature : components) {
            // Listed classes that are component adapters are built with their no-argument
            // constructor and added as adapters, so they decide how their component is made. Every
            // other class is registered as a plain component.
            if (ComponentAdapter.class.isAssignableFrom(feature)) {
                try {
                    dependencies.addAdapter((ComponentAdapter) feature.newInstance());
                } catch (InstantiationException | IllegalAccessException e) {
                    // A failure to instantiate an adapter class is rethrown as an AssertionError,
                    // which ends creation of the globals.
                    throw new AssertionError(e);
                }
            } else {
                dependencies.addComponent(feature);
            }
        }

        // This callback runs for each session container. It adds the extra session classes and
        // then TopicRoutingImpl, which the server path does not add here.
        return new SessionGlobalsImpl(dependencies, sessionContainer -> {
            for (Object c : extraSessionComponents) {
                sessionContainer.addComponent(c);
            }
            sessionContainer.addComponent(TopicRoutingImpl.class);
        });
    }

    /**
     * Create session globals for the server.
     * @param globalDependencies global dependencies from server
     * @param configureExtraSessionComponents for configuring each session container
     * @return the session globals.
     */
    public static SessionGlobalsImpl createServerSessionGlobals(
        MutablePicoContainer globalDependencies,
        Consumer<MutablePicoContainer> configureExtraSessionComponents) {

        // Loaded once here and reused by the callback for every session container, rather than
        // read again per session.
        final List<Class<?>> extraSessionComponents = loadExtraSessionComponents();

        return new SessionGlobalsImpl(globalDependencies, sessionContainer -> {
            for (Object c : extraSessionComponents) {
                sessionContainer.addComponent(c);
            }
            // The server's callback runs after the extra components have been added, so it sees
            // them already registered.
            configureExtraSessionComponents.accept(sessionContainer);
        });
    }

    /**
     * Create stubbed session globals.
     *
     * @return the session globals.
     */
    public static Diffusion.Implementation stubSessionGlobals() {
        // The stub uses a plain container and a callback that does nothing. The constructor still
        // registers the shared components into it.
        return new SessionGlobalsImpl(
            new PicoBuilder().build(),
            c -> { }) {

            // Builds a fresh session factory on each call, passing null for its first two
            // arguments and the container's credentials factory for the third. The container is
            // never started.
            @Override
            public SessionFactory getSessionFactory() {
                return new SessionFactoryImpl(null, null, getCredentialsFactory());
            }
        };
    }

    /**
     * Load the extra session components.
     * @return list of classes
     */
    private static List<Class<?>> loadExtraSessionComponents() {
        return loadComponents(
            "com/dortaria/diffusion/client/impl/session-components");
    }

    private static List<Class<?>> loadComponents(String resourceName) {
        // Load registered components
        try {
            // Loads every class named in the resource, of any type, through this class's own class
            // loader.
            List<Class<?>> result = RegisteredImplementations.loadRegisteredImplementations(
                resourceName,
                Object.class,
                SessionGlobalsImpl.class.getClassLoader());
            LOG.trace("Resolved components from {}: {}", resourceName, result);
            return result;
        }
        catch (RegisteredImplementations.RegistrationException e) {
            // The error is logged here and then rethrown unchanged to the caller.
            LOG.error("CLIENT_INITIALISATION_ERROR", e);
            // Initialisation error
            throw e;
        }
    }

    @Override
    public SessionFactory getSessionFactory() {
        // The container must be started before the session factory is resolved, so components that
        // start through Startable or @PostConstruct are ready.
        requireServices();
        return dependencies.getComponent(SessionFactoryImpl.class);
    }

    @Override
    public Credentials.Factory getCredentialsFactory() {
        // Resolved without starting the container, unlike the session factory and topic selectors.
        return dependencies.getComponent(Credentials.Factory.class);
    }

    @Override
    public TopicSelectors getTopicSelectors() {
        requireServices();
        return dependencies.getComponent(TopicSelectors.class);
    }

    @Override
    public ProxyAuthenticationFactory getProxyAuthenticationFactory() {
        return dependencies.getComponent(ProxyAuthenticationFactory.class);
    }

    @Override
    public DataTypes getDataTypes() {
        return dependencies.getComponent(DataTypes.class);
    }

    @Override
    public TopicSpecification newTopicSpecification(TopicType topicType) {
        // Built directly for each call; it does not come from the container.
        return new TopicSpecificationImpl(topicType);
    }

    @Override
    public UpdateConstraint.Factory updateConstraints() {
        return dependencies.getComponent(UpdateConstraint.Factory.class);
    }

    @Override
    public Set<String> stringToRoles(String string) {
        // A null string fails at once with a NullPointerException. The parsed values are placed in
        // a new HashSet.
        return new HashSet<>(
            PropertyUtils.stringToSet(Objects.requireNonNull(string, "string is null")));
    }

    @Override
    public String rolesToString(Set<String> roles) {
        // A null set fails at once; otherwise the conversion is left to PropertyUtils.
        return PropertyUtils.setToString(Objects.requireNonNull(roles, "roles is null"));
    }

    @Override
    public String escape(String string) {
        return PropertyUtils.escape(Objects.requireNonNull(string, "string is null"));
    }

    @Override
    public SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder() {
        return new BranchMappingTableBuilder();
    }

    @Override
    public Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder() {
        return new SessionMetricCollectorBuilder();
    }

    @Override
    public Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder() {
        // Calling getTopicSelectors here also starts the container if it has not started yet.
        return new TopicMetricCollectorBuilder(getTopicSelectors());
    }

    @Override
    public ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder() {
        return new SessionEventParametersBuilder();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(Class<B> builderInterface)
        throws IllegalArgumentException {
        Objects.requireNonNull(builderInterface, "builderInterface is null");
        // The checks run in a fixed order and the first match wins. For example,
        // SecondaryAcceptorBuilder.class fails the first two checks, unless it extends one of
        // those interfaces, and gets a SecondaryAcceptorBuilderImpl.
        if (RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder.class.isAssignableFrom(builderInterface)) {
            return (B) new SecondaryInitiatorBuilderImpl(getTopicSelectors());
        }
        else if (RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder.class.isAssignableFrom(builderInterface)) {
            return (B) new PrimaryInitiatorBuilderImpl();
        }
        else if (RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder.class.isAssignableFrom(builderInterface)) {
            return (B) new SecondaryAcceptorBuilderImpl(getTopicSelectors());
        }
        else {
            // Any other builder interface is rejected, and its simple name is included in the
            // message.
            throw new IllegalArgumentException(
                builderInterface.getSimpleName() + " is not a supported Federation builder interface");
        }
    }

    @Override
    public SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException {
        // A null string fails before parsing; any other string is handed to
        // SessionIdImpl.parseString.
        return SessionIdImpl.parseString(Objects.requireNonNull(sessionIdAsString, "sessionIdAsString is null"));
    }

}
