/*
 * Immutable session factory. Each configuration method returns a new factory that shares the same
 * Context and differs in one setting, and open turns the current settings into a connecting
 * session. Attribute setters validate through a SessionAttributesBuilder seeded from the current
 * attributes and rebuild with an empty URL; open rebuilds once more with the real URL. open
 * creates a child dependency container for each session, registers standard services, the internal
 * session and the feature classes in it, wires the listener and error handler to the public
 * session, and calls connect last.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.features.impl.NotifySessionHandlerOnFailure;
import com.dortaria.diffusion.client.internal.services.AuthenticationHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.MessageReceiverRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.MissingTopicHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.services.NotifySubscriptionService;
import com.dortaria.diffusion.client.internal.services.NotifyUnsubscriptionService;
import com.dortaria.diffusion.client.internal.services.QueueEventHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.RoutingSubscriptionHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.ServiceRegistryImpl;
import com.dortaria.diffusion.client.internal.services.SessionDetailsRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.StateProviderRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.topics.sources.TopicSourceRegistrationImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.services.definition.StandardServices;

import java.net.SocketAddress;
import java.util.List;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * An implementation of {@link SessionFactory}.
 *
 */
@Immutable
public final class SessionFactoryImpl implements SessionFactory {

    /**
     * Shared by every factory derived from this one; no configuration method replaces it.
     */
    private final Context theContext;
    private final String thePrincipal;
    private final Credentials theCredentials;
    private final SessionAttributes theAttributes;
    /**
     * When null, open attaches no state listener.
     */
    private final Session.Listener theListener;
    /**
     * When null, open falls back to Session.ErrorHandler.Default.
     */
    private final Session.ErrorHandler theErrorHandler;

    /**
     * Constructor.
     *
     * @param globalDependencies
     *            the global dependency injection container.
     * @param internalFactory
     *            a factory for sessions.
     * @param features
     *            the features.
     * @param credentialsFactory
     *            a factory for credentials.
     */
    public SessionFactoryImpl(
        MutablePicoContainer globalDependencies,
        InternalSessionFactory internalFactory,
        List<Class<? extends Feature>> features,
        Credentials.Factory credentialsFactory) {

        // Starts with an empty principal, no credentials, default attributes and neither listener
        // nor error handler. Building the default attributes here also resolves the default SSL
        // context.
        this(
            new Context(globalDependencies, internalFactory, features, credentialsFactory),
            "",
            credentialsFactory.noCredentials(),
            new SessionAttributesBuilder().build(),
            null,
            null);
    }

    private SessionFactoryImpl(
        Context context,
        String principal,
        Credentials credentials,
        SessionAttributes attributes,
        Session.Listener listener,
        Session.ErrorHandler errorHandler) {

        theContext = context;
        thePrincipal = principal;
        theCredentials = credentials;
        theAttributes = attributes;
        theListener = listener;
        theErrorHandler = errorHandler;
    }

    @Override
    public Session open(String url) {
        // Re-validates the stored attributes and attaches the URL. A null url throws
        // IllegalArgumentException here, before any container or session is created.
        final SessionAttributes attributes = new SessionAttributesBuilder(theAttributes).build(url);
        // The child container can resolve components from the global one, while this session's own
        // components stay in the child. Caching gives one instance per component within the child.
        final MutablePicoContainer sessionDependencies = new PicoBuilder(theContext.globalDependencies)
            .withCaching()
            .withConstructorInjection()
            .withJavaEE5Lifecycle()
            .build();
        theContext.globalDependencies.addChildContainer(sessionDependencies);
        // The ping and subscription-notification services are present in every session's registry
        // before the internal session receives it.
        final MutableServiceRegistry services = new ServiceRegistryImpl();
        services.add(StandardServices.PING, new PingService<>());
        services.add(StandardServices.NOTIFY_SUBSCRIPTION, new NotifySubscriptionService());
        services.add(StandardServices.NOTIFY_UNSUBSCRIPTION, new NotifyUnsubscriptionService());
        // The attributes passed here are the URL-bearing copy built above, not the factory's
        // stored attributes.
        final InternalSession internalSession =
            theContext.internalFactory.create(url, thePrincipal, theCredentials, attributes, services);
        // The public session wraps the internal session and holds both containers.
        final Session session = new SessionImpl(theContext.globalDependencies, sessionDependencies, internalSession);
        // Chosen once per open; the same handler is registered in the container and called by the
        // internal error handler below.
        final Session.ErrorHandler errorHandler;
        if (theErrorHandler != null) {
            errorHandler = theErrorHandler;
        }
        else {
            errorHandler = new Session.ErrorHandler.Default();
        }
        // Instances and classes are mixed. Classes are built by constructor injection, so they can
        // depend on the session, error handler, attributes, internal session and registry added
        // alongside them. InternalSession and MutableServiceRegistry are keyed by type, so
        // components asking for those types get these exact objects.
        sessionDependencies
            .addComponent(session)
            .addComponent(errorHandler)
            .addComponent(attributes)
            .addComponent(AuthenticationHandlerRegistrationImpl.class)
            .addComponent(MissingTopicHandlerRegistrationImpl.class)
            .addComponent(InternalSession.class, internalSession)
            .addComponent(MessageReceiverRegistrationImpl.class)
            .addComponent(MutableServiceRegistry.class, services)
            .addComponent(NotifySessionHandlerOnFailure.class)
            .addComponent(QueueEventHandlerRegistrationImpl.class)
            .addComponent(RoutingSubscriptionHandlerRegistrationImpl.class)
            .addComponent(SessionDetailsRegistrationImpl.class)
            .addComponent(StateProviderRegistrationImpl.class)
            .addComponent(TopicSourceRegistrationImpl.class);
        // Each feature is registered by class, so the container builds it through constructor
        // injection from the components above.
        for (Class<?> feature : theContext.features) {
            sessionDependencies.addComponent(feature);
        }
        // Bridges the user listener so that it receives the public session, not the internal one
        // passed to internal listeners.
        if (theListener != null) {
            final Session.Listener sessionListener = theListener;
            internalSession.addListener(new InternalSession.InternalSessionListener() {
                @Override
                public void onSessionEvent(InternalSession iSession, Session.State oldState, Session.State newState) {
                    sessionListener.onSessionStateChanged(session, oldState, newState);
                }
            });
        }
        // Set before connect because getErrorHandler throws when no handler is set, and errors can
        // be reported once connection starts.
        internalSession.setErrorHandler(
            new InternalSession.InternalErrorHandler() {
                @Override
                public void notifyError(Session.SessionError error) {
                    errorHandler.onError(session, error);
                }
            });
        // Called last so every listener, handler and component is in place before the first state
        // change can be reported.
        internalSession.connect();
        return session;
    }

    @Override
    public SessionFactory principal(String principal)
        throws IllegalArgumentException {

        // An empty principal is allowed; only null is refused.
        if (principal == null) { throw new IllegalArgumentException("Null principal"); }
        return new SessionFactoryImpl(theContext, principal, theCredentials, theAttributes, theListener, theErrorHandler);
    }

    @Override
    public SessionFactory credentials(Credentials credentials)
        throws IllegalArgumentException {

        if (credentials == null) { throw new IllegalArgumentException("Null credentials"); }
        return new SessionFactoryImpl(theContext, thePrincipal, credentials, theAttributes, theListener, theErrorHandler);
    }

    /**
     * Delegates to credentials(), so the null check there applies here as well.
     */
    @Override
    public SessionFactory noCredentials() {
        return credentials(theContext.credentialsFactory.noCredentials());
    }

    @Override
    public SessionFactory password(String password)
        throws IllegalArgumentException {

        if (password == null) { throw new IllegalArgumentException("Null password"); }
        return credentials(theContext.credentialsFactory.password(password));
    }

    @Override
    public SessionFactory customCredentials(byte[] bytes) {
        // Refused before the credentials factory sees the bytes.
        if (bytes == null) { throw new IllegalArgumentException("Null bytes"); }
        return credentials(theContext.credentialsFactory.custom(bytes));
    }

    @Override
    public SessionFactory connectionTimeout(long timeout)
        throws IllegalArgumentException {

        // The builder rejects a timeout below 1 and build rechecks the buffer rules; any failure
        // throws and leaves this factory unchanged.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            new SessionAttributesBuilder(theAttributes).connectionTimeout(timeout).build(),
            theListener,
            theErrorHandler);
    }

    @Override
    public SessionFactory inputBufferSize(int size)
        throws IllegalArgumentException {

        // build compares the buffers with the current maximum message size, so
        // inputBufferSize(16384) with the default maximum of 32768 throws IllegalStateException;
        // lower maximumMessageSize first.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            new SessionAttributesBuilder(theAttributes).inputBufferSize(size).build(),
            theListener,
            theErrorHandler);
    }

    @Override
    public SessionFactory outputBufferSize(int size) throws IllegalArgumentException {
        // Same ordering rule as inputBufferSize: the output buffer may not go below the current
        // maximum message size.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            new SessionAttributesBuilder(theAttributes).outputBufferSize(size).build(),
            theListener,
            theErrorHandler);
    }

    @Override
    public SessionFactory localSocketAddress(SocketAddress address) {
        // Null is accepted and clears any address set earlier.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            new SessionAttributesBuilder(theAttributes).localSocketAddress(address).build(),
            theListener,
            theErrorHandler);
    }

    @Override
    public SessionFactory sslContext(SSLContext sslContext) throws IllegalArgumentException {
        // A null context is refused by the builder with IllegalArgumentException.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            new SessionAttributesBuilder(theAttributes).sslContext(sslContext).build(),
            theListener,
            theErrorHandler);
    }

    @Override
    public SessionFactory writeTimeout(long timeout)
        throws IllegalArgumentException {

        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            new SessionAttributesBuilder(theAttributes).writeTimeout(timeout).build(),
            theListener,
            theErrorHandler);
    }

    @Override
    public SessionFactory maximumMessageSize(int size) throws IllegalArgumentException {
        // Raising the maximum above the current buffer sizes throws, so the buffers must be raised
        // first. For example, maximumMessageSize(65536) with the default 32768 buffers fails until
        // both buffers are at least 65536.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            new SessionAttributesBuilder(theAttributes).maximumMessageSize(size).build(),
            theListener,
            theErrorHandler);
    }

    @Override
    public SessionFactory listener(Session.Listener listener) {
        // Null removes the listener for sessions opened later; sessions already opened keep the
        // bridge that open installed.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            theAttributes,
            listener,
            theErrorHandler);
    }

    @Override
    public SessionFactory errorHandler(Session.ErrorHandler errorHandler) {
        // Null makes the next open fall back to the default handler.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            theAttributes,
            theListener,
            errorHandler);
    }

    /**
     * Collaborators fixed when the public constructor runs and shared by all derived factories, so
     * configuring a factory never copies them.
     */
    private static final class Context {
        @SuppressWarnings("hiding")
        private final MutablePicoContainer globalDependencies;
        @SuppressWarnings("hiding")
        private final InternalSessionFactory internalFactory;
        @SuppressWarnings("hiding")
        private final List<Class<? extends Feature>> features;
        @SuppressWarnings("hiding")
        private final Credentials.Factory credentialsFactory;

        private Context(
            MutablePicoContainer globalDependencies,
            InternalSessionFactory internalFactory,
            List<Class<? extends Feature>> features,
            Credentials.Factory credentialsFactory) {
            super();
            this.globalDependencies = globalDependencies;
            this.internalFactory = internalFactory;
            this.features = features;
            this.credentialsFactory = credentialsFactory;
        }
    }
}
