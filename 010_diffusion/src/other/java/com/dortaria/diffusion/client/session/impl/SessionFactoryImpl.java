/*
 * Builds client sessions from a fixed set of settings: each setter returns a new factory that
 * differs in one value, while the shared Context of global container, credentials factory and
 * session container factory passes unchanged to every derived factory. Opening first copies the
 * factory with its own property map, validates and normalises any gateway properties in that copy,
 * builds session attributes, and asks the session container factory to start the session, retrying
 * transient failures as the initial retry strategy directs. A hook passed to that factory turns
 * each started internal session into a public session, registers it in its container, and attaches
 * the error handler and any early listener.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.connection.activity.monitor.ConnectionActivityMonitorFactory;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitorImpl;
import com.dortaria.diffusion.gateway.GatewayFrameworkSessionFactory;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implementation of {@link SessionFactory}.
 *
 * @see SessionFactory
 */
@Immutable
public final class SessionFactoryImpl
    implements ExtendedSessionFactory,
               GatewayFrameworkSessionFactory {

    /**
     * Read once when the class loads; changing the system property afterwards has no effect on
     * SessionActivityMonitorProvider.
     */
    private static final boolean DISABLE_ACTIVITY_MONITOR =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.activity.monitor.disable");

    private static final Logger LOG = I18nLogger.getLogger(SessionFactoryImpl.class);

    private final Context theContext;
    private final String thePrincipal;
    private final Credentials theCredentials;
    /**
     * Shared between factories derived by setters other than property and properties, and may be
     * immutable, like the empty map from the public constructor; the open methods therefore write
     * only into a private HashMap copy.
     */
    private final Map<String, String> theProperties;
    private final SessionAttributesBuilder theAttributesBuilder;
    /**
     * May be null, meaning no listener is added to new sessions.
     */
    private final Session.Listener theListener;
    /**
     * May be null, in which case sessions get Session.ErrorHandler.Default.
     */
    private final Session.ErrorHandler theErrorHandler;
    private final ProtocolVersion requestedProtocol;
    private final InternalConnectionType connectionType;
    private final String theServerUUID;

    /**
     * Constructor.
     *
     * Created with defaults for {@link SessionAttributesBuilder attributes
     * builder}, {@link ProtocolVersion protocol version}, and
     * {@link InternalConnectionType connection type}.
     */
    public SessionFactoryImpl(
            MutablePicoContainer globalDependencies,
            SessionContainerFactory sessionContainerFactory,
            Credentials.Factory credentialsFactory) {
        // Defaults: empty principal, no credentials, no properties, default attributes, no
        // listener or error handler, the current protocol version, the provider's connection type
        // and no server UUID.
        this(
                new Context(
                    globalDependencies,
                    credentialsFactory,
                    sessionContainerFactory),
                "",
                credentialsFactory.noCredentials(),
                Collections.emptyMap(),
                SessionAttributesBuilder.DEFAULTS,
                null,
                null,
                ProtocolVersion.CURRENT_VERSION,
                ConnectionTypeProvider.connectionType(),
                null);
    }

    /**
     * Constructor.
     *
     * @param context
     *            Services and fixed attributes relating to current and future
     *            {@link Session}
     * @param principal
     *            The principal name.
     * @param credentials
     *            The credentials to authenticate with.
     * @param properties
     *            A map of session properties.
     * @param attributesBuilder
     *            A builder for {@link SessionAttributes}.
     * @param listener
     *            A listener for session level events.
     * @param errorHandler
     *            A handler for various error conditions.
     */
    private SessionFactoryImpl(
            Context context,
            String principal,
            Credentials credentials,
            Map<String, String> properties,
            SessionAttributesBuilder attributesBuilder,
            Session.Listener listener,
            Session.ErrorHandler errorHandler,
            ProtocolVersion requestedProtocol,
            InternalConnectionType connectionType,
            String serverUUID) {
        this.theContext = context;
        this.thePrincipal = principal;
        this.theCredentials = credentials;
        this.theProperties = properties;
        this.theAttributesBuilder = attributesBuilder;
        this.theListener = listener;
        this.theErrorHandler = errorHandler;
        this.requestedProtocol = requestedProtocol;
        this.connectionType = connectionType;
        this.theServerUUID = serverUUID;
    }

    /**
     * Obtain a shortcut to the background thread-pool.
     * @return The background thread-pool
     */
    private ScheduledExecutorService backgroundThreadPool() {
        // Looked up from the global container on every call rather than held in a field.
        return theContext.globalDependencies
            .getComponent(CommonThreadPools.class)
            .getBackgroundThreadPool();
    }

    @Override
    public CompletableFuture<Session> openAsync() {
        // open runs on the background pool, so the caller is not blocked through connection
        // attempts and retry sleeps. The identity thenApply hands back a dependent stage, so
        // completing or cancelling it does not complete the supplyAsync stage. Exceptions from
        // open arrive as exceptional completion wrapped in CompletionException.
        return
            CompletableFuture
                .supplyAsync(
                    this::open,
                    backgroundThreadPool())
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<Session> openAsync(String url) {
        // Checked on the calling thread, so a null url fails at once instead of through the
        // future.
        Objects.requireNonNull(url, "url is null");
        return
            CompletableFuture
                .supplyAsync(() -> open(url), backgroundThreadPool())
                .thenApply(Functions.identity());
    }

    @Override
    public Session open() throws IllegalStateException,
        SessionEstablishmentException, AuthenticationException {
        // Order matters: the copy owns a fresh HashMap, so gateway normalisation writes into it
        // rather than into a map shared with other factories or the immutable default map.
        final SessionFactoryImpl copy = withOwnProperties();
        copy.validateGatewayProperties(false);
        return copy.openSession(theAttributesBuilder.build());
    }

    @Override
    public Session open(String url) {
        final SessionFactoryImpl copy = withOwnProperties();
        copy.validateGatewayProperties(false);
        return copy.openSession(theAttributesBuilder.build(url));
    }

    @Override
    public Session openGatewayFramework() {
        final SessionFactoryImpl copy = withOwnProperties();
        // true lets $GatewayType keep a leading $ after normalisation; the other open methods pass
        // false.
        copy.validateGatewayProperties(true);
        return copy.openSession(theAttributesBuilder.build());
    }

    @Override
    public Session openReverse(String url, NetworkChannel networkChannel) {
        // Starts a session over the supplied network channel using this factory's current settings
        // and the same session hook as a normal open, without the retry loop of openSession.
        return theContext.sessionContainerFactory
            .startReverseSession(
                theAttributesBuilder.build(url),
                thePrincipal,
                theCredentials,
                theProperties,
                requestedProtocol,
                connectionType,
                theServerUUID,
                networkChannel,
                sessionHook());
    }

    private SessionFactoryImpl withOwnProperties() {
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            new HashMap<>(theProperties),
            theAttributesBuilder,
            theListener,
            theErrorHandler,
            requestedProtocol,
            connectionType,
            theServerUUID);
    }

    private void validateGatewayProperties(boolean framework) {
        // The two properties are optional but paired: neither present is fine, while one without
        // the other raises IllegalArgumentException.
        String gatewayType = theProperties.get("$GatewayType");
        String gatewayId = theProperties.get("$GatewayId");

        if (gatewayType == null && gatewayId == null) {
            return;
        }

        if (gatewayType == null || gatewayId == null) {
            throw new IllegalArgumentException(
                "$GatewayType and $GatewayId must both be specified");
        }
        
        // Both values are trimmed before checking and stored trimmed, so for example an id of "
        // gw7 " is stored as "gw7".
        validateAndNormaliseGatewayType(gatewayType.trim(), framework);
        validateAndNormaliseGatewayId(gatewayId.trim());
    }

    private void validateAndNormaliseGatewayType(String gatewayType,
        boolean framework) {
        
        String type = gatewayType;
        
        // For the framework, a single leading $ is removed before the check, so "$Edge" becomes
        // "Edge" and is stored back as "$Edge"; for other opens, "$Edge" keeps its $ and fails the
        // pattern.
        if (framework && gatewayType.startsWith("$")) {
            type = gatewayType.substring(1);
        }
        
        // The empty check also catches a framework type of just "$", which becomes empty after
        // stripping; the pattern alone would accept an empty string because of its * quantifier.
        if (type.isEmpty() || !type.matches("^[A-Za-z0-9-_ ]*$")) {
            throw new IllegalArgumentException(
                "$GatewayType '" + type + "' is invalid - must be non empty alphanumeric");
        }
        
        // The map is always mutable here: each open works on its own HashMap copy of the
        // properties, so this factory and those derived from it are not affected.
        theProperties.put("$GatewayType", framework ? "$" + type : type);
    }
    
    private void validateAndNormaliseGatewayId(String gatewayId) {

        // Only emptiness after trimming is checked; any other characters are accepted.
        if (gatewayId.isEmpty()) {
            throw new IllegalArgumentException(
                "$GatewayId is empty");
        }

        theProperties.put("$GatewayId", gatewayId);
    }

    private Session openSession(SessionAttributes attributes) {
        // attempts counts retries after the first try, not total tries; Integer.MAX_VALUE is
        // logged as retrying indefinitely, though the loop below still stops after that many
        // retries.
        RetryStrategy retryStrategy = attributes.getInitialRetryStrategy();
        int attempts = retryStrategy.getAttempts();
        long interval = retryStrategy.getInterval();

        // Try first time for a session
        try {
            // Only SessionEstablishmentTransientException leads to retries; any other exception
            // from the first try propagates unchanged.
            return tryOpenSession(attributes);
        }
        // Was there a transient failure and retry strategy available?
        catch (SessionEstablishmentTransientException ex) {
            // With zero attempts the transient exception is rethrown as it is, so callers see the
            // original failure rather than the summary exception below.
            if (attempts == 0) {
                throw ex;
            }

            if (attempts == Integer.MAX_VALUE) {
                LOG.info(
                    "SESSION_CONNECTION_RETRYING_INDEFINITELY",
                    interval);
            }
            else {
                 LOG.info(
                    "SESSION_CONNECTION_RETRYING",
                    attempts,
                    interval);
            }
        }

        // Attempt a retry
        for (int i = 0; i < attempts; ++i) {
            try {
                // The sleep comes before every retry. With 3 attempts and 1000 ms, tries happen at
                // about 0, 1, 2 and 3 seconds, plus the time each try takes: four tries in all
                // before the summary exception.
                TimeUnit.MILLISECONDS.sleep(interval);
                return tryOpenSession(attributes);
            }
            catch (SessionEstablishmentTransientException ex) {
                // Logs the one-based retry number and keeps looping; the last retry's exception is
                // dropped in favour of the summary exception.
                LOG.info(
                    "SESSION_CONNECTION_RETRY_FAILED",
                    i + 1,
                    interval);
            }
            catch (InterruptedException ex) {
                // An interruption during the sleep ends retrying at once, wrapped as a
                // SessionEstablishmentException.
                throw new SessionEstablishmentException(ex);
            }
        }

        // Failed to open a session even though configured to retry
        throw new SessionEstablishmentException(
            "Failed to establish session after retrying " + attempts +
            " times at an interval of " + interval + " milliseconds"
        );
    }

    private Session tryOpenSession(SessionAttributes attributes) {
        // Called only on the per-open copy, so the properties passed here already hold the
        // normalised gateway values.
        return theContext.sessionContainerFactory
            .startSession(
                attributes,
                thePrincipal,
                theCredentials,
                theProperties,
                requestedProtocol,
                connectionType,
                theServerUUID,
                sessionHook());
    }

    private <T> BiFunction<InternalSession, MutablePicoContainer, T> sessionHook() {
        // Called back by the session container factory once an internal session and its container
        // exist. The steps below make the session resolvable from its own container before the
        // error handler and listener are attached.
        return (internalSession, sessionDependencies) -> {
            Session session = new SessionImpl(sessionDependencies, internalSession);
            // Register the session in the container
            sessionDependencies.addComponent(session);
            // Register the error handler
            internalSession.setErrorHandler(
                new ErrorHandlerAdapter(
                    session,
                    theErrorHandler != null ?
                        theErrorHandler : new Session.ErrorHandler.Default()));
            // Register any early listener
            if (theListener != null) {
                // Goes through SessionImpl.addListener, so the early listener is wrapped the same
                // way as listeners that callers add later.
                session.addListener(theListener);
            }
            // Unchecked cast to the caller's inferred type; the object returned is always a
            // SessionImpl.
            return (T) session;
        };
    }

    @Override
    public SessionFactory principal(String principal) {
        // Null-checks the argument, then copies every other field unchanged, sharing the same
        // property map, which the open methods allow for.
        return new SessionFactoryImpl(
            theContext,
            Objects.requireNonNull(principal, "principal is null"),
            theCredentials,
            theProperties,
            theAttributesBuilder,
            theListener,
            theErrorHandler,
            requestedProtocol,
            connectionType,
            theServerUUID);
    }

    @Override
    public SessionFactory credentials(Credentials credentials) {
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            Objects.requireNonNull(credentials, "credentials is null"),
            theProperties,
            theAttributesBuilder,
            theListener,
            theErrorHandler,
            requestedProtocol,
            connectionType,
            theServerUUID);
    }

    @Override
    public SessionFactory noCredentials() {
        // noCredentials, password and customCredentials build a Credentials value with the
        // context's factory and go through credentials, so they share its null check.
        return credentials(theContext.credentialsFactory.noCredentials());
    }

    @Override
    public SessionFactory password(String password) {
        return credentials(
            theContext.credentialsFactory.password(
                Objects.requireNonNull(password, "password is null")));
    }

    @Override
    public SessionFactory customCredentials(byte[] bytes) {
        return credentials(
            theContext.credentialsFactory.custom(
                Objects.requireNonNull(bytes, "bytes is null")));
    }

    @Override
    public SessionFactory connectionTimeout(int timeout)
        throws IllegalArgumentException {
        // Checking of the value, if any, happens in the builder call, before a new factory is
        // created.
        return withAttributes(theAttributesBuilder.connectionTimeout(timeout));
    }

    @Override
    public SessionFactory initialRetryStrategy(RetryStrategy strategy) {
        return withAttributes(
            theAttributesBuilder.initialRetryStrategy(strategy));
    }

    @Override
    public SessionFactory noReconnection() {
        // Disabling reconnection is expressed as a reconnection timeout of 0.
        return withAttributes(theAttributesBuilder.reconnectionTimeout(0));
    }

    @Override
    public SessionFactory reconnectionTimeout(int timeout)
        throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.reconnectionTimeout(timeout));
    }

    @Override
    public SessionFactory reconnectionStrategy(ReconnectionStrategy strategy)
        throws IllegalArgumentException {
        return withAttributes(
            theAttributesBuilder.reconnectionStrategy(strategy));
    }

    @Override
    public SessionFactory inputBufferSize(int size)
        throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.inputBufferSize(size));
    }

    @Override
    public SessionFactory outputBufferSize(int size)
        throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.outputBufferSize(size));
    }

    @Override
    public SessionFactory localSocketAddress(SocketAddress address) {
        return withAttributes(theAttributesBuilder.localSocketAddress(address));
    }

    @Override
    public SessionFactory sslContext(SSLContext sslContext)
        throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.sslContext(sslContext));
    }

    @Override
    public SessionFactory writeTimeout(int timeout)
        throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.writeTimeout(timeout));
    }

    @Override
    public SessionFactory maximumMessageSize(int size)
        throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.maximumMessageSize(size));
    }

    @Override
    public SessionFactory httpProxy(String host, int port)
        throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.httpProxy(host, port));
    }

    @Override
    public SessionFactory httpProxy(
        String host,
        int port,
        HTTPProxyAuthentication proxyAuthentication)
        throws IllegalArgumentException {
        return
            withAttributes(
                theAttributesBuilder.httpProxy(
                    host,
                    port,
                    proxyAuthentication));
    }

    @Override
    public SessionFactory serverHost(String host) {
        return withAttributes(theAttributesBuilder.serverHost(host));
    }

    @Override
    public SessionFactory serverPort(int port) {
        return withAttributes(theAttributesBuilder.serverPort(port));
    }

    @Override
    public SessionFactory transports(SessionAttributes.Transport... transports) {
        return withAttributes(theAttributesBuilder.requestedTransports(transports));
    }

    @Override
    public SessionFactory secureTransport(boolean secureTransport) {
        return withAttributes(theAttributesBuilder.secureTransport(secureTransport));
    }

    @Override
    public SessionFactory requestPath(String requestPath) {
        return withAttributes(theAttributesBuilder.requestPath(requestPath));
    }

    @Override
    public SessionFactory listener(Session.Listener listener) {
        // Unlike principal and credentials, a null listener is accepted and clears any earlier
        // one.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            theProperties,
            theAttributesBuilder,
            listener,
            theErrorHandler,
            requestedProtocol,
            connectionType,
            theServerUUID);
    }

    @Override
    public SessionFactory errorHandler(Session.ErrorHandler errorHandler) {
        // A null handler is accepted; sessions opened afterwards fall back to
        // Session.ErrorHandler.Default.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            theProperties,
            theAttributesBuilder,
            theListener,
            errorHandler,
            requestedProtocol,
            connectionType,
            theServerUUID);
    }

    @Override
    public SessionFactory recoveryBufferSize(int size) {
        return withAttributes(theAttributesBuilder.recoveryBufferSize(size));
    }

    @Override
    public SessionFactory maximumQueueSize(int size)
        throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.maximumQueueSize(size));
    }

    @Override
    public SessionFactory property(String key, String value) {
        // Copies before adding, so the map shared with the factory this came from is never
        // changed; a repeated key replaces its earlier value.
        Map<String, String> propertyMap = new HashMap<>(theProperties);
        propertyMap.put(
            Objects.requireNonNull(key, "key is null"),
            Objects.requireNonNull(value, "value is null"));
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            propertyMap,
            theAttributesBuilder,
            theListener,
            theErrorHandler,
            requestedProtocol,
            connectionType,
            theServerUUID);
    }

    @Override
    public SessionFactory properties(Map<String, String> properties) {
        Map<String, String> propertyMap = new HashMap<>(theProperties);
        // Entries of the given map override existing ones with the same key; the given map itself
        // is not kept.
        propertyMap.putAll(
            Objects.requireNonNull(properties, "properties is null"));
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            propertyMap,
            theAttributesBuilder,
            theListener,
            theErrorHandler,
            requestedProtocol,
            connectionType,
            theServerUUID);
    }

    @Override
    public ExtendedSessionFactory requestedProtocol(
        ProtocolVersion protocol) {
        // The protocol, connection type and server UUID setters of ExtendedSessionFactory also
        // copy all other fields unchanged and do no null check.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            theProperties,
            theAttributesBuilder,
            theListener,
            theErrorHandler,
            protocol,
            connectionType,
            theServerUUID);
    }

    @Override
    public ExtendedSessionFactory requestedConnectionType(
        InternalConnectionType requestedConnectionType) {
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            theProperties,
            theAttributesBuilder,
            theListener,
            theErrorHandler,
            requestedProtocol,
            requestedConnectionType,
            theServerUUID);
    }

    @Override
    public ExtendedSessionFactory serverUUID(String serverUUID) {
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            theProperties,
            theAttributesBuilder,
            theListener,
            theErrorHandler,
            requestedProtocol,
            connectionType,
            serverUUID);
    }

    private SessionFactory withAttributes(SessionAttributesBuilder attributesBuilder) {
        // Shared by all attribute setters: swaps in the given builder and keeps every other field,
        // including the same property map.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            theProperties,
            attributesBuilder,
            theListener,
            theErrorHandler,
            requestedProtocol,
            connectionType,
            theServerUUID);
    }

    /**
     * A provider for the session activity monitor, which provides a no-op
     * monitor when activity monitoring is disabled by system property.
     */
    public static final class SessionActivityMonitorProvider
        extends ProviderAdapter {
        /**
         * Picocontainer's ProviderAdapter finds this provide method and supplies its parameter
         * from the container.
         */
        public SessionActivityMonitor provide(
            ConnectionActivityMonitorFactory connectionActivityMonitorFactory) {

            // When disabled, the given factory is ignored and the shared no-op monitor is
            // returned.
            if (DISABLE_ACTIVITY_MONITOR) {
                return SessionActivityMonitor.NOOP;
            }
            return
                new SessionActivityMonitorImpl(connectionActivityMonitorFactory);
        }
    }

    /**
     * Services and fixed attributes relating to current and future
     * {@link Session} instances.
     */
    @Immutable
    private static final class Context {
        /**
         * The global container supplies the background thread pool, and the session container
         * factory starts every session.
         */
        private final MutablePicoContainer globalDependencies;
        private final Credentials.Factory credentialsFactory;
        private final SessionContainerFactory sessionContainerFactory;

        /**
         * Constructor.
         */
        Context(
                final MutablePicoContainer globalDependencies,
                final Credentials.Factory credentialsFactory,
                final SessionContainerFactory sessionContainerFactory) {

            this.globalDependencies = globalDependencies;
            this.credentialsFactory = credentialsFactory;
            this.sessionContainerFactory = sessionContainerFactory;
        }
    }
}
