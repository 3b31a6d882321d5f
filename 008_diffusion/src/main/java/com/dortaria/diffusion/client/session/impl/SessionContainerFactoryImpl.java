/*
 * Creates one client session per call, each with its own dependency container that is a child of a
 * shared global container. Both public entry points lead into one private method that fills the
 * child container, lets a configured callback add extra components, registers the session's
 * services, builds the session through a factory taken from the global container, and then starts
 * the connection. Sessions are kept in a shared set; when one closes, it is removed from the set
 * and its container is disposed. The caller's hook runs between session creation and container
 * start, and its return value is passed back.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.AuthenticatorRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.FilterResponseListenerImpl;
import com.dortaria.diffusion.client.internal.services.MissingTopicHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.services.NotifySubscriptionService;
import com.dortaria.diffusion.client.internal.services.NotifyUnsubscriptionService;
import com.dortaria.diffusion.client.internal.services.QueueEventHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.RequestReceiverRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.RequestResponseService;
import com.dortaria.diffusion.client.internal.services.ServiceRegistryImpl;
import com.dortaria.diffusion.client.internal.services.SessionEventRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.TopicNotificationListenerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.ping.MonitoredPingService;
import com.dortaria.diffusion.client.internal.session.ClientSessionLocksImpl;
import com.dortaria.diffusion.client.internal.session.ClientSessionPropertiesImpl;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.internal.streams.RequestStreamRegistryImpl;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeEventListener;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.ServerUUID;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.gateway.GatewayRegistryImpl;
import com.dortaria.diffusion.gateway.GatewayRequestService;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * A factory that creates sessions.
 *
 */
@ThreadSafe
public final class SessionContainerFactoryImpl implements SessionContainerFactory {

    /**
     * Container for common global dependencies.
     */
    private final MutablePicoContainer globalDependencies;

    /**
     * Allows other components to be configured.
     */
    private final Consumer<MutablePicoContainer> configureExtraSessionComponents;

    /**
     * Constructor.
     *
     * @param globalDependencies container for common global dependencies
     * @param configureExtraSessionComponents allows components to be configured
     */
    public SessionContainerFactoryImpl(
        MutablePicoContainer globalDependencies,
        Consumer<MutablePicoContainer> configureExtraSessionComponents) {
        // Parent of every per-session container; the session factory and the set of outbound
        // sessions are looked up from it.
        this.globalDependencies = globalDependencies;
        // Invoked once per session on the new child container, after the built-in components are
        // added and before TopicRouting is resolved.
        this.configureExtraSessionComponents = configureExtraSessionComponents;
    }

    @Override
    public <T> T startSession(
        SessionAttributes attributes,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        ProtocolVersion requestProtocolVersion,
        InternalConnectionType connectionType,
        String serverUUID,
        BiFunction<InternalSession, MutablePicoContainer, T> hook) {

        // The server UUID goes with the proposed session properties, where the connection request reads it
        final Map<String, String> properties = new HashMap<>(sessionProperties);
        // The caller's map was copied first, so adding the UUID never changes it; a null UUID just
        // leaves the property out.
        if (serverUUID != null) {
            properties.put(ServerUUID.SERVER_UUID_PROPERTY, serverUUID);
        }

        // A null network channel makes the shared path open an ordinary outbound connection.
        return doStartSession(
            attributes,
            principal,
            credentials,
            properties,
            requestProtocolVersion,
            connectionType,
            null,
            hook);
    }

    @Override
    public <T> T startReverseSession(
        SessionAttributes attributes,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        ProtocolVersion requestProtocolVersion,
        InternalConnectionType connectionType,
        NetworkChannel networkChannel,
        BiFunction<InternalSession, MutablePicoContainer, T> hook) {

        // Properties are passed on without copying and with no server UUID. The channel selects
        // connectReverse, but a null channel would take the ordinary connect path.
        return doStartSession(
            attributes,
            principal,
            credentials,
            sessionProperties,
            requestProtocolVersion,
            connectionType,
            networkChannel,
            hook);
    }

    /**
     * Order matters: components, then extras, then services, then the session, then the close
     * listener, then the hook, then container start, and only then the connection and service
     * wiring.
     */
    private <T> T doStartSession(
        SessionAttributes attributes,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        ProtocolVersion requestProtocolVersion,
        InternalConnectionType connectionType,
        NetworkChannel networkChannel,
        BiFunction<InternalSession, MutablePicoContainer, T> hook) {

        // Created here so services can be added to it directly below, while the same instance is
        // also registered in the container.
        MutableServiceRegistry services = new ServiceRegistryImpl();

        // Caching means each component is built once per session, so the lookups below return the
        // instances other components receive; anything not registered here is resolved from the
        // global parent.
        MutablePicoContainer sessionDependencies = new PicoBuilder(globalDependencies)
            .withCaching()
            .withConstructorInjection()
            .withLifecycle()
            .withSynchronizing()
            .build()
            .addAdapter(new SessionFactoryImpl.SessionActivityMonitorProvider())
            .addComponent(attributes)
            .addComponent(GatewayRegistryImpl.class)
            .addComponent(AuthenticatorRegistrationImpl.class)
            .addComponent(ClientSessionLocksImpl.class)
            .addComponent(ClientSessionPropertiesImpl.class)
            .addComponent(FilterResponseListenerImpl.class)
            .addComponent(MissingTopicHandlerRegistrationImpl.class)
            .addComponent(MutableServiceRegistry.class, services)
            .addComponent(QueueEventHandlerRegistrationImpl.class)
            .addComponent(RequestStreamRegistryImpl.class)
            .addComponent(RequestReceiverRegistrationImpl.class)
            .addComponent(RequestResponseService.class)
            .addComponent(SessionEventRegistrationImpl.class)
            .addComponent(TopicNotificationListenerRegistrationImpl.class)
            .addComponent(connectionType);

        // Configure additional components
        configureExtraSessionComponents.accept(sessionDependencies);

        // Components that can depend on the extras
        final TopicRouting topicRouting = sessionDependencies.getComponent(TopicRouting.class);

        // Session services
        services.add(CommonServices.SYSTEM_PING, new MonitoredPingService());
        services.add(CommonServices.USER_PING, new PingService<>());
        // Subscription and unsubscription notifications both use the TopicRouting resolved above,
        // the same instance later handed to the session.
        services.add(CommonServices.NOTIFY_SUBSCRIPTION, new NotifySubscriptionService(topicRouting));
        services.add(CommonServices.NOTIFY_UNSUBSCRIPTION, new NotifyUnsubscriptionService(topicRouting));
        // This is the cached container instance, so messaging sends reach the same
        // RequestResponseService that other session components were given.
        services.add(CommonServices.MESSAGING_SEND, sessionDependencies.getComponent(RequestResponseService.class));

        // The gateway request service is registered only for gateway client connection types.
        if (connectionType.isGatewayClient()) {
            services.add(CommonServices.GATEWAY_REQUEST, new GatewayRequestService(
                sessionDependencies.getComponent(GatewayRegistryImpl.class)));
        }

        InternalSessionFactory factory = globalDependencies.getComponent(InternalSessionFactory.class);

        // The registry passed in is the same instance filled above, and the activity monitor comes
        // from the adapter registered on the container.
        final InternalSession internalSession =
            factory.create(
                attributes,
                sessionDependencies.getComponent(MutableServiceRegistry.class),
                sessionDependencies.getComponent(SessionActivityMonitor.class),
                topicRouting,
                ConnectionHandshakeEventListener.LOGGING);

        // When the session closes, remove it and finish up this container
        final OutboundSessions outboundSessions =
            globalDependencies.getComponent(OutboundSessions.class);
        // Registered before the session is tracked and before any connect, so a session that
        // closes at any later point still leaves the set and releases its container.
        internalSession.addListener(new ClosedSessionListener() {
            @Override public void onClosed() {
                outboundSessions.remove(internalSession);
                // Disposal ends the lifecycle of the components held in this session's container
                // only.
                sessionDependencies.dispose();
            }
        });
        outboundSessions.add(internalSession);

        // Registered after creation so that components resolved from now on, including during the
        // hook and container start, can be injected with the session.
        sessionDependencies.addComponent(InternalSession.class, internalSession);

        // Callback for registration and other dependencies
        T result = hook.apply(internalSession, sessionDependencies);

        // Wire and start the dependency container
        sessionDependencies.start();

        // Protocol versions before 28 report an unknown environment
        Map<String, String> newSessionProperties = new HashMap<>(sessionProperties);
        // A new copy is built from the properties given to this method, so for startSession it
        // already holds the server UUID; for example, a version earlier than 28 gets "<UNKNOWN>"
        // whatever JVM is running.
        if (requestProtocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_28_VERSION)) {
            newSessionProperties.put("$Environment", "<UNKNOWN>");
        } else {
            // Otherwise the value describes the running JVM, in the form JAVA_<runtime
            // name>_<version>.
            newSessionProperties.put(
                "$Environment",
                SessionEnvironmentProperty.getEnvironmentProperty());
        }

        // The container is already started here, so every component the hook added is live before
        // any connection attempt.
        if (networkChannel == null) {
            internalSession.connect(
                requestProtocolVersion,
                connectionType,
                principal,
                credentials,
                newSessionProperties);
        }
        else {
            // The reverse path hands the supplied channel to the session along with the same
            // handshake arguments.
            internalSession.connectReverse(
                networkChannel,
                requestProtocolVersion,
                connectionType,
                principal,
                credentials,
                newSessionProperties);
        }

        // Wire the services serving the session
        topicRouting.wireSesssionServices(
            services,
            internalSession.getServiceLocator());

        // The hook's value is returned once connect has been called and the services are wired.
        return result;
    }
}
