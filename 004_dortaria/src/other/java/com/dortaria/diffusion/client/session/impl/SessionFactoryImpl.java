/*
 * Builds client sessions from an immutable set of settings: each configuration method returns a
 * new SessionFactoryImpl that shares the same Context and differs only in the one field it
 * changes, so a factory can be kept and branched freely. Every open variant ends in openSession,
 * called either on the calling thread or on the background thread pool with the result passed to a
 * callback. openSession creates a per-session child PicoContainer under the global container,
 * registers built-in components, standard services and any extra components, wires up the
 * InternalSession and its close handling, starts the container and then connects. Teardown goes
 * through the close listener when the internal session reports it has closed, or through
 * CloseDownHandler when the container is disposed.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.impl.TopicUpdateValueCacheImpl;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.routing.TopicRoutingImpl;
import com.dortaria.diffusion.client.internal.services.AuthenticationHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.MessageReceiverRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.MessageService;
import com.dortaria.diffusion.client.internal.services.MissingTopicHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.services.NotifySubscriptionService;
import com.dortaria.diffusion.client.internal.services.NotifyUnsubscriptionService;
import com.dortaria.diffusion.client.internal.services.PagedNotificationRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.QueueEventHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.RoutingSubscriptionHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.ServiceRegistryImpl;
import com.dortaria.diffusion.client.internal.services.SessionDetailsRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.SessionPropertiesRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.TopicEventListenerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.ping.MonitoredPingService;
import com.dortaria.diffusion.client.internal.services.topics.sources.UpdateSourceRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.wills.SessionWillRegistrationImpl;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.CascadeEventListener;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.connection.activity.monitor.ConnectionActivityMonitorFactory;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitorImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.net.SocketAddress;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.injectors.ProviderAdapter;
import org.slf4j.Logger;

/**
 * Implementation class for {@link SessionFactory}.
 * <P>
 * SessionFactory is immutable since it 'copies itself' when its attributes are modified.
 * 
 */
@Immutable
public final class SessionFactoryImpl implements SessionFactory {

    /**
     * Read once, when the class loads, through Boolean.getBoolean, so it is true only if the
     * system property holds "true" (any case) at that moment; setting the property later does not
     * change it. SessionActivityMonitorProvider uses it to choose the no-op monitor.
     */
    private static final boolean DISABLE_ACTIVITY_MONITOR =
            Boolean.getBoolean("diffusion.activity.monitor.disable");

    /**
     * {@link OpenContextCallback} adapter for {@link OpenCallback}.
     */
    private static final OpenContextCallback<OpenCallback> CONTEXT_CALLBACK_ADAPTER =
            new OpenContextCallbackAdapter();

    /**
     * The logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(SessionFactoryImpl.class);

    /**
     * Shared unchanged by every factory copied from this one, so all of them create sessions under
     * the same global container, with the same extra components and credentials factory.
     */
    private final Context theContext;

    /**
     * The principal.
     */
    private final String thePrincipal;

    /**
     * The credentials.
     */
    private final Credentials theCredentials;

    /**
     * The session attributes.
     */
    private final SessionAttributesBuilder theAttributesBuilder;

    /**
     * The session listener.
     */
    private final Session.Listener theListener;

    /**
     * The error handler.
     */
    private final Session.ErrorHandler theErrorHandler;

    /**
     * The requested protocol version.
     */
    private final ProtocolVersion requestedProtocol;

    /**
     * Constructor.
     *
     * @param globalDependencies a {@link MutablePicoContainer}
     * @param extraSessionComponents a {@link List}
     * @param credsFactory the credentials factory
     */
    public SessionFactoryImpl(
            MutablePicoContainer globalDependencies,
            List<?> extraSessionComponents,
            Credentials.Factory credsFactory) {

        // Starting settings: empty principal, no credentials, default attributes, no listener, no
        // error handler and the current protocol version. The two nulls are allowed because
        // openSession skips a null listener and replaces a null error handler with
        // Session.ErrorHandler.Default.
        this(new Context(globalDependencies, extraSessionComponents, credsFactory),
             "",
             credsFactory.noCredentials(),
             SessionAttributesBuilder.DEFAULTS,
             null,
             null,
             ProtocolVersion.CURRENT_VERSION);
    }

    /**
     * Constructor.
     *
     * @param context a {@link Context}
     * @param principal a {@link String}
     * @param credentials the {@link Credentials}
     * @param attributesBuilder the session attributes to set
     * @param listener the {@link Session.Listener}
     * @param errorHandler the {@link Session.ErrorHandler}
     * @param requestedProtocol the requested {@link ProtocolVersion}
     */
    private SessionFactoryImpl(
            Context context,
            String principal,
            Credentials credentials,
            SessionAttributesBuilder attributesBuilder,
            Session.Listener listener,
            Session.ErrorHandler errorHandler,
            ProtocolVersion requestedProtocol) {

        // Plain assignment with no checks; the public configuration methods do their own null
        // checks before calling this constructor.
        theContext = context;
        thePrincipal = principal;
        theCredentials = credentials;
        theAttributesBuilder = attributesBuilder;
        theListener = listener;
        theErrorHandler = errorHandler;
        this.requestedProtocol = requestedProtocol;
    }

    /**
     * Asynchronous open against an explicit URL; the OpenCallback overload that takes a URL also
     * ends up here through the adapter.
     */
    @Override
    public <C> void open(final String url, final C context, final OpenContextCallback<C> callback)
            throws IllegalArgumentException, IllegalStateException {

        // The attributes are built on the calling thread before the callback is checked, so any
        // exception from building them reaches the caller directly, not the callback.
        final SessionAttributes attributes = theAttributesBuilder.build(url);

        if(callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        // The pool comes from the global container, not the per-session one, which does not exist
        // yet.
        final CommonThreadPools threadPools =
                theContext.globalDependencies.getComponent(CommonThreadPools.class);

        // The submitted task does all the connection work, so this method returns at once and the
        // callback later runs on a pool thread.
        threadPools.getBackgroundThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // openSession runs in full on the pool thread, so a slow connection holds that
                    // pool thread and not the caller's thread.
                    callback.onOpened(context, openSession(attributes));
                } catch(SessionSecurityException ex) {
                    // The security case is caught before the general SessionException so that
                    // refused credentials become ACCESS_DENIED and not COMMUNICATION_FAILURE.
                    LOG.debug("Session Security Exception", ex);
                    callback.onError(context, ErrorReason.ACCESS_DENIED);
                } catch(SessionException ex) {
                    LOG.debug("Session Exception", ex);
                    // Any other SessionException, for example the SessionEstablishmentException
                    // thrown when the global container is not started, is reported as
                    // COMMUNICATION_FAILURE.
                    callback.onError(context, ErrorReason.COMMUNICATION_FAILURE);
                }
            }
        });
    }

    /**
     * Synchronous open with no URL; the host, port and transports come from whatever was set on
     * the attributes builder, and session exceptions reach the caller.
     */
    @Override
    public Session open()
            throws IllegalArgumentException, IllegalStateException,
            SessionClosedException, SessionSecurityException {

        final SessionAttributes attributes = theAttributesBuilder.build();

        return openSession(attributes);
    }

    /**
     * Adapts a one-argument OpenCallback by passing the callback itself as the context, together
     * with the shared stateless adapter, which forwards each event back to it.
     */
    @Override
    public void open(OpenCallback callback)
            throws IllegalArgumentException, IllegalStateException {

        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        // With C bound to OpenCallback, this reaches the generic open(context, callback) below,
        // which runs the asynchronous path.
        open(callback, CONTEXT_CALLBACK_ADAPTER);
    }

    /**
     * Unlike the URL variant, this one checks the callback before building the attributes, so a
     * null callback is reported first.
     */
    @Override
    public <C> void open(
            final C context,
            final OpenContextCallback<C> callback)
            throws IllegalArgumentException, IllegalStateException {

        if(callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        // Built with no URL, so the connection target comes only from earlier builder settings
        // such as serverHost and serverPort.
        final SessionAttributes attributes = theAttributesBuilder.build();

        final CommonThreadPools threadPools =
                theContext.globalDependencies.getComponent(CommonThreadPools.class);

        // The same task shape as the URL variant: openSession on a pool thread, with security
        // failures mapped to ACCESS_DENIED and other session failures mapped to
        // COMMUNICATION_FAILURE.
        threadPools.getBackgroundThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onOpened(context, openSession(attributes));
                } catch(SessionSecurityException ex) {
                    LOG.debug("Session Security Exception", ex);
                    callback.onError(context, ErrorReason.ACCESS_DENIED);
                } catch(SessionException ex) {
                    LOG.debug("Session Exception", ex);
                    callback.onError(context, ErrorReason.COMMUNICATION_FAILURE);
                }
            }
        });
    }

    @Override
    public void open(String url, OpenCallback callback)
            throws IllegalArgumentException, IllegalStateException {

        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        // Delegates with the callback as the context, exactly as the URL-less OpenCallback variant
        // does.
        open(url, callback, CONTEXT_CALLBACK_ADAPTER);

    }

    @Override
    public Session open(String url) {

        // Synchronous URL open; the URL is given to the attributes builder, and the result goes
        // through the same openSession path as every other open.
        final SessionAttributes attributes = theAttributesBuilder.build(url);

        return openSession(attributes);
    }

    /**
     * Open a session using the given attributes.
     *
     * @param attributes the session attributes
     *
     * @return the {@link Session}
     */
    private Session openSession(SessionAttributes attributes) {

        // Create the session dependency container
        final MutablePicoContainer sessionDependencies = new PicoBuilder(theContext.globalDependencies)
            .withCaching()
            .withConstructorInjection()
            .withJavaEE5Lifecycle()
            .withLocking()
            .build();

        // Create the session service registry
        final MutableServiceRegistry services = new ServiceRegistryImpl();

        // Register the built in dependencies first
        sessionDependencies
            .addAdapter(new SessionActivityMonitorProvider())
            .addComponent(attributes)
            .addComponent(AuthenticationHandlerRegistrationImpl.class)
            .addComponent(MessageReceiverRegistrationImpl.class)
            .addComponent(MessageService.class)
            .addComponent(MissingTopicHandlerRegistrationImpl.class)
            .addComponent(MutableServiceRegistry.class, services)
            .addComponent(PagedNotificationRegistrationImpl.class)
            .addComponent(QueueEventHandlerRegistrationImpl.class)
            .addComponent(RoutingSubscriptionHandlerRegistrationImpl.class)
            .addComponent(SessionDetailsRegistrationImpl.class)
            .addComponent(SessionPropertiesRegistrationImpl.class)
            .addComponent(SessionWillRegistrationImpl.class)
            .addComponent(TopicEventListenerRegistrationImpl.class)
            .addComponent(TopicRoutingImpl.class)
            .addComponent(TopicUpdateValueCacheImpl.class)
            .addComponent(UpdateSourceRegistrationImpl.class);

        // Get hold of the topic routing so that both it and the notify (un)subscription
        // service are using the same instance
        final TopicRouting topicRouting =
                sessionDependencies.getComponent(TopicRoutingImpl.class);

        // Create the standard services
        services.add(StandardServices.SYSTEM_PING, new MonitoredPingService());
        // The system ping above uses the monitored service, while user pings use a plain
        // PingService.
        services.add(StandardServices.USER_PING, new PingService<>());
        // Both notification services receive the TopicRouting fetched from the caching container,
        // so they share the one instance that is also passed to factory.create and closed by the
        // close listener.
        services.add(StandardServices.NOTIFY_SUBSCRIPTION, new NotifySubscriptionService(topicRouting));
        services.add(StandardServices.NOTIFY_UNSUBSCRIPTION, new NotifyUnsubscriptionService(topicRouting));
        // Taken from the caching container, so the SEND service is the same MessageService
        // instance that any other session component injected with MessageService receives.
        services.add(StandardServices.SEND, sessionDependencies.getComponent(MessageService.class));

        // Get the internal session factory
        final InternalSessionFactory factory =
                theContext.globalDependencies.getComponent(InternalSessionFactory.class);

        // Create the internal session
        final InternalSession internalSession =
                factory.create(attributes,
                               services,
                               sessionDependencies.getComponent(SessionActivityMonitor.class),
                               topicRouting,
                               CascadeEventListener.DEFAULT);

        // Register the internal session resolved deps
        sessionDependencies.addComponent(InternalSession.class, internalSession);

        // Create the session
        final Session session = new SessionImpl(sessionDependencies, internalSession);

        // Create the session close listener
        InternalSession.InternalSessionListener sessionCloseListener = new ClosedSessionListener() {
            // Runs when the internal session reports itself closed. It is not reached during
            // container disposal, because CloseDownHandler removes this listener before it closes
            // the session.
            @Override
            public void onClosed() {
                // The routing is closed here because the close listener holds it directly; it is
                // the same instance shared by the container and both notification services.
                topicRouting.close();
                // Disposal happens only if this call actually detached the container from the
                // global one, which keeps the container from being disposed when it is no longer
                // registered there.
                if (theContext.globalDependencies.removeChildContainer(sessionDependencies)) {
                    // Disposing the container triggers CloseDownHandler's @PreDestroy close, which
                    // removes this listener and calls close on the internal session again.
                    sessionDependencies.dispose();
                }
            }
        };

        // Register more dependencies
        sessionDependencies
            .addComponent(session)
            .addComponent(new CloseDownHandler(internalSession, sessionCloseListener));

        // Add any extra components
        for (Object feature : theContext.extraSessionComponents) {
            // Each element is registered as given, after Session, InternalSession and
            // CloseDownHandler, so constructor injection in an extra component can depend on any
            // of those built-in session components.
            sessionDependencies.addComponent(feature);
        }

        // Set the error handler
        internalSession.setErrorHandler(new ErrorHandlerAdapter(
                session,
                theErrorHandler != null ? theErrorHandler : new Session.ErrorHandler.Default()));

        // Set the close listener
        internalSession.addListener(sessionCloseListener);

        // Set the listener
        if (theListener != null) {
            // Goes through SessionImpl.addListener, which wraps the listener in a
            // SessionListenerAdapter bound to this session; a null listener is skipped.
            session.addListener(theListener);
        }

        // Start the dependencies
        sessionDependencies.start();

        // Register the child container
        theContext.globalDependencies.addChildContainer(sessionDependencies);

        // Ensure that the global dependencies have been started
        if (!theContext.globalDependencies.getLifecycleState().isStarted()) {
            // The check comes after the child container is started and registered, so the internal
            // session that was already built is closed before the failure is reported, and connect
            // is never called.
            internalSession.close();
            // Synchronous callers receive this exception; the asynchronous variants catch it as a
            // SessionException and report COMMUNICATION_FAILURE.
            throw new SessionEstablishmentException(new IllegalStateException("Global dependencies not started"));
        }

        // Connect the session
        internalSession.connect(requestedProtocol, thePrincipal, theCredentials);

        // The returned object is the same SessionImpl registered in the child container, so its
        // feature lookups resolve against this session's own components.
        return session;
    }

    /**
     * Only null is rejected; an empty principal is accepted, and the public constructor starts
     * with one.
     */
    @Override
    public SessionFactory principal(String principal) throws IllegalArgumentException {
        if (principal == null) {
            throw new IllegalArgumentException("principal is null");
        }

        return new SessionFactoryImpl(theContext, principal, theCredentials, theAttributesBuilder,
                theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * The other credential methods route through this method, so the null check and the copy live
     * in one place.
     */
    @Override
    public SessionFactory credentials(Credentials credentials) throws IllegalArgumentException {
        if (credentials == null) {
            throw new IllegalArgumentException("credentials is null");
        }

        return new SessionFactoryImpl(theContext, thePrincipal, credentials, theAttributesBuilder, theListener,
                theErrorHandler, requestedProtocol);
    }

    /**
     * Builds the no-credentials value from the shared factory, so the null check in credentials
     * always passes here.
     */
    @Override
    public SessionFactory noCredentials() {
        return credentials(theContext.credentialsFactory.noCredentials());
    }

    /**
     * The password is checked before it reaches the credentials factory, so a null fails with a
     * message naming the argument.
     */
    @Override
    public SessionFactory password(String password) throws IllegalArgumentException {
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }
        return credentials(theContext.credentialsFactory.password(password));
    }

    /**
     * The bytes go to the factory as given after the null check; an empty array is not rejected
     * here.
     */
    @Override
    public SessionFactory customCredentials(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes is null");
        }
        return credentials(theContext.credentialsFactory.custom(bytes));
    }

    /**
     * This method does no checking of its own; the timeout goes straight to the attributes
     * builder, and the new factory keeps whatever builder that call returns.
     */
    @Override
    public SessionFactory connectionTimeout(int timeout) throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.connectionTimeout(timeout), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * Turning reconnection off is the same as asking for a reconnection timeout of 0.
     */
    @Override
    public SessionFactory noReconnection() {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.reconnectionTimeout(0), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * A positive timeout replaces the 0 set by noReconnection; whichever call comes last decides
     * the result.
     */
    @Override
    public SessionFactory reconnectionTimeout(int timeout) throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.reconnectionTimeout(timeout), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * The strategy goes straight to the attributes builder; this method does no null check of its
     * own.
     */
    @Override
    public SessionFactory reconnectionStrategy(ReconnectionStrategy strategy) throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.reconnectionStrategy(strategy), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * Like the other buffer and size settings below, only the attributes builder changes; the
     * principal, credentials, listener and error handler are carried over unchanged.
     */
    @Override
    public SessionFactory inputBufferSize(int size) throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.inputBufferSize(size), theListener, theErrorHandler, requestedProtocol);
    }

    @Override
    public SessionFactory outputBufferSize(int size) throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.outputBufferSize(size), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * The address goes straight to the attributes builder; this method does no checking of its
     * own.
     */
    @Override
    public SessionFactory localSocketAddress(SocketAddress address) {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.localSocketAddress(address), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * The SSLContext goes straight to the attributes builder with no check here.
     */
    @Override
    public SessionFactory sslContext(SSLContext sslContext) throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.sslContext(sslContext), theListener, theErrorHandler, requestedProtocol);
    }

    @Override
    public SessionFactory writeTimeout(int timeout) throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.writeTimeout(timeout), theListener, theErrorHandler, requestedProtocol);
    }

    @Override
    public SessionFactory maximumMessageSize(int size) throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.maximumMessageSize(size), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * The proxy overload without authentication; the one below also passes the proxy credentials
     * to the builder.
     */
    @Override
    public SessionFactory httpProxy(String host, int port) throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.httpProxy(host, port), theListener, theErrorHandler, requestedProtocol);
    }

    @Override
    public SessionFactory httpProxy(String host, int port, HTTPProxyAuthentication proxyAuthentication)
            throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.httpProxy(host, port, proxyAuthentication),
                theListener, theErrorHandler, requestedProtocol);
    }

    @Override
    public SessionFactory serverHost(String host) {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.serverHost(host), theListener, theErrorHandler, requestedProtocol);
    }

    @Override
    public SessionFactory serverPort(int port) {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.serverPort(port), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * The varargs array is handed to the builder as requestedTransports; any ordering or
     * validation rules belong to the builder.
     */
    @Override
    public SessionFactory transports(SessionAttributes.Transport... transports) {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.requestedTransports(transports), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * The flag goes straight to the attributes builder.
     */
    @Override
    public SessionFactory secureTransport(boolean secureTransport) {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.secureTransport(secureTransport), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * The request path goes straight to the attributes builder with no check here.
     */
    @Override
    public SessionFactory requestPath(String requestPath) {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.requestPath(requestPath), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * Null is accepted and means no listener is added when a session opens.
     */
    @Override
    public SessionFactory listener(Session.Listener listener) {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder, listener, theErrorHandler, requestedProtocol);
    }

    /**
     * Null is accepted; openSession then installs Session.ErrorHandler.Default wrapped in an
     * ErrorHandlerAdapter.
     */
    @Override
    public SessionFactory errorHandler(Session.ErrorHandler errorHandler) {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder, theListener, errorHandler, requestedProtocol);
    }

    /**
     * Only the attributes builder changes; the rest of the settings carry over.
     */
    @Override
    public SessionFactory recoveryBufferSize(int size) {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.recoveryBufferSize(size), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * The size goes straight to the attributes builder; this method does no checking of its own.
     */
    @Override
    public SessionFactory maximumQueueSize(int size) throws IllegalArgumentException {

        return new SessionFactoryImpl(
                theContext, thePrincipal, theCredentials,
                theAttributesBuilder.maximumQueueSize(size), theListener, theErrorHandler, requestedProtocol);
    }

    /**
     * Creates a new session factory with a given requested protocol.
     *
     * @param protocol the protocol
     * @return the factory
     */
    SessionFactoryImpl requestedProtocol(ProtocolVersion protocol) {
        // The only place the requested protocol changes; every other copy carries
        // requestedProtocol forward, so it survives later configuration calls.
        return new SessionFactoryImpl(theContext, thePrincipal, theCredentials,
                theAttributesBuilder, theListener, theErrorHandler, protocol);
    }

    /**
     * A {@link ProviderAdapter} for {@link SessionActivityMonitor}.
     */
    public static final class SessionActivityMonitorProvider extends ProviderAdapter {
        /**
         * Provide a {@link SessionActivityMonitor}.
         *
         * @param connectionActivityMonitorFactory the {@link ConnectionActivityMonitorFactory}
         *
         * @return the {@link SessionActivityMonitorImpl}, or a no-op monitor if activity monitoring is disabled
         */
        public SessionActivityMonitor provide(final ConnectionActivityMonitorFactory connectionActivityMonitorFactory) {
            // The container calls this provider to supply SessionActivityMonitor; when the
            // class-load-time flag is set, every session gets the shared no-op monitor.
            if (DISABLE_ACTIVITY_MONITOR) {
                return SessionActivityMonitor.NOOP;
            }

            // Otherwise each session container gets its own monitor, built from the
            // ConnectionActivityMonitorFactory that the container resolves for the provide
            // parameter.
            return new SessionActivityMonitorImpl(connectionActivityMonitorFactory);
        }
    }

    /**
     * The context.
     */
    @Immutable
    private static final class Context {

        /**
         * The global dependencies.
         */
        private final MutablePicoContainer globalDependencies;

        /**
         * The extra feature components.
         */
        private final List<?> extraSessionComponents;

        /**
         * The credentials factory
         */
        private final Credentials.Factory credentialsFactory;

        /**
         * Constructor.
         *
         * @param globalDependencies as {@link MutablePicoContainer}
         * @param extraSessionComponents as {@link List}
         * @param credentialsFactory the credentials factory
         */
        private Context(MutablePicoContainer globalDependencies,
                        List<?> extraSessionComponents,
                        Credentials.Factory credentialsFactory) {
            // Stores references only; the list is kept as given, so every factory copy and every
            // session reads the same list when it registers extra components.
            super();
            this.globalDependencies = globalDependencies;
            this.extraSessionComponents = extraSessionComponents;
            this.credentialsFactory = credentialsFactory;
        }
    }

    /**
     * {@link OpenContextCallback} adapter for {@link OpenCallback}.
     */
    @Immutable
    private static class OpenContextCallbackAdapter
            implements OpenContextCallback<OpenCallback> {

        @Override
        public void onError(OpenCallback context, ErrorReason errorReason) {
            // Here the context is the original OpenCallback itself, so the adapter can stay
            // stateless and a single shared instance serves all calls.
            context.onError(errorReason);
        }

        @Override
        public void onOpened(OpenCallback context, Session session) {
            // Passes the opened session back to the callback that was used as the context.
            context.onOpened(session);
        }
    }

    /**
     * Handler for close down of a session.
     *
     * {@link PreDestroy} will ensure that {@link #close()} is called as the container is being destroyed.
     */
    public static final class CloseDownHandler {

        /**
         * The {@link InternalSession}.
         */
        private final InternalSession theInternalSession;

        /**
         * The session close {@link InternalSession.InternalSessionListener}.
         */
        private final InternalSession.InternalSessionListener theSessionCloseListener;

        /**
         * Constructor.
         *
         * @param session the {@link InternalSession}
         * @param sessionCloseListener the listener to remove before closing the session
         */
        private CloseDownHandler(InternalSession session, InternalSession.InternalSessionListener sessionCloseListener) {
            // Created only by openSession, with the same listener instance that was registered on
            // the internal session, so that close can remove exactly that listener.
            theInternalSession = session;
            theSessionCloseListener = sessionCloseListener;
        }

        /**
         * Close down the session. This is called via {@link PreDestroy}.
         */
        @PreDestroy
        public void close() {
            // Removing the listener first stops onClosed from running while the container is
            // already being disposed, which would otherwise try to detach and dispose the
            // container a second time.
            theInternalSession.removeListener(theSessionCloseListener);
            // Closes the connection after the listener is gone, so disposal of the session's
            // container always ends with the internal session closed.
            theInternalSession.close();
        }
    }
}
