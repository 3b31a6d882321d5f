/*
 * Builds client sessions through a copy-on-change factory: every configuration method returns a
 * new SessionFactoryImpl that carries all current settings with one value replaced, and attribute
 * settings go through SessionAttributesBuilder via withAttributes. Opening a session first copies
 * the property map into a new factory. It then checks and normalises the gateway properties in
 * that copy, builds the SessionAttributes, and asks the session container factory to start the
 * session, retrying transient failures under the initial retry policy. The container factory calls
 * back into sessionHook, which wraps the internal session in a SessionImpl, registers it, and
 * attaches the error handler and listener. A nested provider picks the session activity monitor
 * from a system property read once.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.InternalRetryPolicy;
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
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.injectors.ProviderAdapter;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Default implementation for a {@link SessionFactory}.
 *
 */
@Immutable
public final class SessionFactoryImpl implements ExtendedSessionFactory, GatewayFrameworkSessionFactory {
    /**
     * Read once when the class loads, so changing the system property later has no effect on
     * SessionActivityMonitorProvider; true makes the provider hand out
     * SessionActivityMonitor.NOOP.
     */
    private static final boolean DISABLE_ACTIVITY_MONITOR =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.activity.monitor.disable");

    /**
     * openSession logs retry progress here, passing identifiers such as
     * SESSION_CONNECTION_RETRYING together with the attempt count, interval and time unit as
     * arguments.
     */
    private static final Logger LOG = I18nLogger.getLogger(SessionFactoryImpl.class);

    /**
     * The same Context instance is handed unchanged to every factory derived from this one, so
     * they all share its thread pools, credentials factory and session container factory.
     */
    private final Context theContext;
    private final String thePrincipal;
    private final Credentials theCredentials;
    /**
     * The same map is passed on to derived factories. Only property, properties and the open
     * methods make a copy.
     */
    private final Map<String, String> theProperties;
    /**
     * Each attribute setter returns a new builder that withAttributes wraps in a new factory; the
     * builder is only turned into SessionAttributes when a session is opened.
     */
    private final SessionAttributesBuilder theAttributesBuilder;
    /**
     * Null unless listener(...) was given one; sessionHook adds no state listener in that case.
     */
    private final Session.Listener theListener;
    /**
     * Null means sessionHook falls back to Session.ErrorHandler.Default, which logs each error at
     * error level.
     */
    private final Session.ErrorHandler theErrorHandler;
    private final ProtocolVersion requestedProtocol;
    private final InternalConnectionType connectionType;
    /**
     * Set to null by the public constructor; set by serverUUID and carried unchanged into every
     * derived factory.
     */
    private final String theServerUUID;

    /**
     * Constructor.
     *
     * @param commonThreadPools Common Thread Pools
     * @param sessionContainerFactory Session Container Factory
     * @param credentialsFactory Credentials Factory
     */
    public SessionFactoryImpl(
        CommonThreadPools commonThreadPools,
        SessionContainerFactory sessionContainerFactory,
        Credentials.Factory credentialsFactory) {

        // Starting defaults: the anonymous principal (empty string), no credentials, no
        // properties, default attributes, no listener or error handler, the current protocol and
        // the provider's connection type. Collections.emptyMap cannot be modified, so properties
        // reach a factory only through property or properties, which copy into a HashMap first.
        this(
            new Context(
                commonThreadPools,
                credentialsFactory,
                sessionContainerFactory),
            Session.ANONYMOUS,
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
     * <p>
     * This is where every other constructor eventually comes to.
     *
     * @param context the context to use for various operations in other
     * components that this class needs (see {@link Context}).
     * @param principal the principal of this session
     * @param credentials the credentials used for authentication
     * @param properties the properties requested by this session factory
     * @param attributesBuilder the session attributes builder
     * @param listener the session state listener
     * @param errorHandler the session error handler
     * @param requestedProtocol the protocol version to request
     * @param connectionType the connection type to request
     * @param serverUUID the server UUID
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

        // Plain assignment with no checks or copies; callers pass exactly the map instance the new
        // factory should hold.
        theContext = context;
        thePrincipal = principal;
        theCredentials = credentials;
        theProperties = properties;
        theAttributesBuilder = attributesBuilder;
        theListener = listener;
        theErrorHandler = errorHandler;
        this.requestedProtocol = requestedProtocol;
        this.connectionType = connectionType;
        theServerUUID = serverUUID;
    }

    @Override
    public ScheduledExecutorService backgroundThreadPool() {
        // The openAsync variants run the blocking open calls on this pool.
        return theContext.commonThreadPools().getBackgroundThreadPool();
    }

    @Override
    public CompletableFuture<Session> openAsync() {
        // The blocking open runs on the background pool, so any exception it throws, such as
        // SessionEstablishmentException, completes the returned future exceptionally instead of
        // reaching the caller; thenApply yields a new dependent stage holding the same session.
        return CompletableFuture
            .supplyAsync(this::open, backgroundThreadPool())
            .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<Session> openAsync(String url) {
        // Checked on the calling thread, so a null url throws at once instead of failing the
        // returned future.
        Objects.requireNonNull(url, "url is null");

        return CompletableFuture
            .supplyAsync(() -> open(url), backgroundThreadPool())
            .thenApply(Function.identity());
    }

    @Override
    public Session open()
        throws IllegalStateException,
        SessionEstablishmentException,
        AuthenticationException {
        // The gateway checks below write trimmed values back into the map, so they run on a
        // factory holding a private copy; this factory's map, which derived factories may share,
        // is left as it was.
        final SessionFactoryImpl factory = withCopiedProperties();
        // false means a leading '$' in $GatewayType is not stripped, so a value like "$Edge" fails
        // the character check.
        factory.validateGatewayProperties(false);
        return factory.openSession(theAttributesBuilder.build());
    }

    @Override
    public Session open(String url) {
        final SessionFactoryImpl factory = withCopiedProperties();
        factory.validateGatewayProperties(false);
        // Same path as open(), except the attributes are built from the given URL.
        return factory.openSession(theAttributesBuilder.build(url));
    }

    @Override
    public Session openGatewayFramework() {
        final SessionFactoryImpl factory = withCopiedProperties();
        // true allows one leading '$': "  $Edge " is trimmed to "$Edge", checked as "Edge" and
        // stored as "$Edge".
        factory.validateGatewayProperties(true);
        return factory.openSession(theAttributesBuilder.build());
    }

    @Override
    public Session openReverse(
        String url,
        NetworkChannel networkChannel) {
        // Unlike the open methods, this makes one attempt with no retry, skips the gateway checks,
        // hands over this factory's own property map, and passes the supplied channel instead of a
        // server UUID.
        return theContext.sessionContainerFactory()
            .startReverseSession(
                theAttributesBuilder.build(url),
                thePrincipal,
                theCredentials,
                theProperties,
                requestedProtocol,
                connectionType,
                networkChannel,
                sessionHook());
    }

    /**
     * Neither gateway property set means nothing to do; exactly one set throws; both set are
     * trimmed, checked and written back into theProperties, which is why callers run this on a
     * copied factory.
     */
    private void validateGatewayProperties(
        boolean framework) {
        String gatewayType = theProperties.get(Session.GATEWAY_TYPE);
        String gatewayId = theProperties.get(Session.GATEWAY_ID);

        if (gatewayType == null && gatewayId == null) {
            return;
        }

        // For example, $GatewayType set without $GatewayId throws IllegalArgumentException before
        // any connection is tried.
        if (gatewayType == null || gatewayId == null) {
            throw new IllegalArgumentException(
                "$GatewayType and $GatewayId must both be specified");
        }

        // The trimmed forms are what the two methods below store, so "  abc " reaches the server
        // as "abc".
        gatewayType = gatewayType.trim();
        gatewayId = gatewayId.trim();

        validateAndNormaliseGatewayType(gatewayType, framework);
        validateAndNormaliseGatewayId(gatewayId);
    }

    private void validateAndNormaliseGatewayType(String gatewayType, boolean framework) {
        // Only in framework mode is a single leading '$' removed before checking; the pattern's
        // '*' also matches an empty string, which is why isEmpty is tested separately, e.g.
        // framework value "$" leaves "" and throws.
        String validate = framework && gatewayType.startsWith("$") ? gatewayType.substring(1) : gatewayType;
        if(validate.isEmpty() || !validate.matches("^[A-Za-z0-9-_ ]*$")) {
            throw new IllegalArgumentException(
                "$GatewayType '" + validate + "' is invalid - must be non empty alphanumeric");
        }

        // Writes the normalised type back, restoring exactly one '$' in framework mode; the
        // message above reports the stripped form that was checked.
        theProperties.put(Session.GATEWAY_TYPE, framework ? '$' + validate : validate);
    }

    /**
     * The only rule for the id is that it is not empty after trimming, so "   " throws while any
     * other text is stored trimmed.
     */
    private void validateAndNormaliseGatewayId(String gatewayId) {
        if(gatewayId.isEmpty()) {
            throw new IllegalArgumentException(
                "$GatewayId is empty");
        }
        theProperties.put(Session.GATEWAY_ID, gatewayId);
    }

    /**
     * Makes one attempt, then retries only if that attempt throws
     * SessionEstablishmentTransientException; any other exception from the first attempt goes
     * straight to the caller.
     */
    private Session openSession(SessionAttributes attributes) {

        // The cast relies on SessionAttributesBuilder producing SessionAttributesImpl; any other
        // SessionAttributes implementation would throw ClassCastException here.
        final InternalRetryPolicy retryPolicy =
            ((SessionAttributesImpl) attributes).getInitialRetryPolicy();

        final int attempts = retryPolicy.attempts();
        // interval and timeUnit feed only the log messages; the actual delay before each retry
        // comes from calculateInterval.
        final long interval = retryPolicy.interval();
        final TimeUnit timeUnit = retryPolicy.timeUnit();

        try {
            return tryOpenSession(attributes);
        }
        catch (SessionEstablishmentTransientException e) {
            // Zero attempts rethrows the original transient exception unchanged, so callers can
            // still tell it is transient.
            if (attempts == 0) {
                throw e;
            }

            // Integer.MAX_VALUE is the value this code logs as retrying indefinitely; any other
            // count is logged as a finite number of retries.
            if (attempts == Integer.MAX_VALUE) {
                LOG.info(
                    "SESSION_CONNECTION_RETRYING_INDEFINITELY",
                    interval,
                    timeUnit);
            }
            else {
                LOG.info(
                    "SESSION_CONNECTION_RETRYING",
                    attempts,
                    interval,
                    timeUnit);
            }

            // Retries are numbered from 1, and the number goes to calculateInterval so the policy
            // can vary the delay; with attempts 3 there are at most four startSession calls, the
            // first plus three retries.
            int i = 1;

            while (i <= attempts) {
                try {
                    // The value from calculateInterval is always slept as milliseconds, whatever
                    // timeUnit the policy reports.
                    TimeUnit.MILLISECONDS.sleep(
                        retryPolicy.calculateInterval(i));

                    return tryOpenSession(attributes);
                }
                catch (SessionEstablishmentTransientException e1) {
                    // A transient failure on a retry is logged and the loop moves on to the next
                    // attempt.
                    LOG.info(
                        "SESSION_CONNECTION_RETRY_FAILED",
                        i,
                        interval,
                        timeUnit);
                }
                catch (InterruptedException e1) {
                    // An interrupt during the delay stops all retrying and is reported as a
                    // non-transient establishment failure.
                    throw new SessionEstablishmentException(e1);
                }

                i++;
            }

            // Reached only when every retry failed transiently, e.g. "Failed to establish session
            // after retrying 3 times"; the last transient exception is not attached to it.
            throw new SessionEstablishmentException(
                "Failed to establish session after retrying " + attempts +
                    " times");
        }
    }

    private Session tryOpenSession(SessionAttributes attributes) {
        // A single attempt that passes the server UUID and the hook through; the container factory
        // calls the hook to build the public session.
        return theContext.sessionContainerFactory().startSession(
            attributes,
            thePrincipal,
            theCredentials,
            theProperties,
            requestedProtocol,
            connectionType,
            theServerUUID,
            sessionHook());
    }

    /**
     * T is picked at each call site, and the unchecked cast returns the SessionImpl as that type,
     * which lets startSession and startReverseSession share one hook.
     */
    private <T> BiFunction<InternalSession, MutablePicoContainer, T>
    sessionHook() {
        return (internalSession, sessionDependencies) -> {
            Session session = new SessionImpl(
                sessionDependencies,
                internalSession);

            // Registers the public session in the session's own dependency container, so
            // components resolved from that container can receive it.
            sessionDependencies.addComponent(session);

            // Errors raised by the internal session reach the user's handler through
            // ErrorHandlerAdapter, bound to this public session; with no handler configured, the
            // logging default is used.
            internalSession.setErrorHandler(
                new ErrorHandlerAdapter(
                    session,
                    theErrorHandler == null
                        ? new Session.ErrorHandler.Default()
                        : theErrorHandler));

            // Only a configured listener is added; with none, state changes are not reported to
            // anyone.
            if (theListener != null) {
                session.addListener(theListener);
            }

            //noinspection unchecked
            return (T) session;
        };
    }

    @Override
    public SessionFactory principal(String principal) {
        // Null is rejected here, when the factory is configured, not when a session is opened; all
        // other settings, including the shared property map, carry over.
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
        // Delegates to credentials(), so the result is a new factory just like an explicit
        // credentials call.
        return credentials(
            theContext.credentialsFactory().noCredentials());
    }

    @Override
    public SessionFactory password(String password) {
        // The null check runs before the credentials factory sees the value, so the failure
        // message names the parameter.
        return credentials(
            theContext
                .credentialsFactory()
                .password(Objects.requireNonNull(password, "password is null")));
    }

    @Override
    public SessionFactory customCredentials(byte[] bytes) {
        return credentials(
            theContext
                .credentialsFactory()
                .custom(Objects.requireNonNull(bytes, "bytes is null")));
    }

    @Override
    public SessionFactory connectionTimeout(int timeout)
        throws IllegalArgumentException {

        // The builder applies any range checks on the timeout, and those are what throw
        // IllegalArgumentException.
        return withAttributes(theAttributesBuilder.connectionTimeout(timeout));
    }

    @Override
    public SessionFactory initialRetryStrategy(RetryStrategy strategy) {
        // Turns the public RetryStrategy into the InternalRetryPolicy that openSession reads back
        // from the built attributes.
        return initialRetryPolicy(InternalRetryPolicy.fromStrategy(strategy));
    }

    @Override
    public ExtendedSessionFactory initialRetryPolicy(InternalRetryPolicy policy) {
        // Built directly rather than through withAttributes because this must return
        // ExtendedSessionFactory, while withAttributes returns SessionFactory.
        return new SessionFactoryImpl(
            theContext,
            thePrincipal,
            theCredentials,
            theProperties,
            theAttributesBuilder.initialRetryPolicy(policy),
            theListener,
            theErrorHandler,
            requestedProtocol,
            connectionType,
            theServerUUID);
    }

    @Override
    public SessionFactory noReconnection() {
        // No reconnection is a reconnection timeout of zero in the attributes builder.
        return withAttributes(theAttributesBuilder.reconnectionTimeout(0));
    }

    @Override
    public SessionFactory reconnectionTimeout(int timeout)
        throws IllegalArgumentException {

        return withAttributes(
            theAttributesBuilder.reconnectionTimeout(timeout));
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
    public SessionFactory sslContext(SSLContext sslContext) throws IllegalArgumentException {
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

        return withAttributes(theAttributesBuilder.httpProxy(host, port, proxyAuthentication));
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
    public SessionFactory transports(
        SessionAttributes.Transport... transports) {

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
        // A null listener is accepted and clears any earlier one, because sessionHook skips a null
        // listener.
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
        // A null handler is accepted and makes sessionHook fall back to the logging default.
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
    public SessionFactory maximumQueueSize(int size) throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.maximumQueueSize(size));
    }

    @Override
    public SessionFactory property(String key, String value) {
        // Copies first so the new entry never shows up in earlier factories that share the old
        // map; a key already present is overwritten.
        final Map<String, String> propertyMap = new HashMap<>(theProperties);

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
        final Map<String, String> propertyMap = new HashMap<>(theProperties);

        // Entries in the argument replace same-named entries already set; unlike property, keys
        // and values are not checked one by one.
        propertyMap.putAll(Objects.requireNonNull(properties, "properties is null"));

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
    public ExtendedSessionFactory requestedProtocol(ProtocolVersion protocol) {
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
    public ExtendedSessionFactory requestedConnectionType(InternalConnectionType requestedConnectionType) {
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
        // The UUID reaches only startSession via tryOpenSession; openReverse does not pass it on.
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

    /**
     * Shared by all attribute setters: swaps in the new builder and keeps everything else,
     * including the same property map.
     */
    private SessionFactory withAttributes(
        SessionAttributesBuilder attributesBuilder) {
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
     * Only the property map is copied; the context, builder, listener and other values are shared
     * with this factory.
     */
    private SessionFactoryImpl withCopiedProperties() {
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

    /**
     * Groups the three collaborators that the public constructor receives, so derived factories
     * carry them as one value.
     */
    private record Context(
        CommonThreadPools commonThreadPools,
        Credentials.Factory credentialsFactory,
        SessionContainerFactory sessionContainerFactory) {
    }

    /**
     * Registered with PicoContainer as a provider; ProviderAdapter resolves the provide method's
     * parameter from the container and returns its result as the component.
     */
    public static final class SessionActivityMonitorProvider extends ProviderAdapter {
        /**
         * Returns a session activity monitor.
         *
         * @param connectionActivityMonitorFactory the connection activity factory
         * @return a session activity monitor instance
         */
        public SessionActivityMonitor provide(ConnectionActivityMonitorFactory connectionActivityMonitorFactory) {
            // Checks the flag on every call, but the flag was fixed when the class loaded.
            if (DISABLE_ACTIVITY_MONITOR) {
                return SessionActivityMonitor.NOOP;
            }
            // A new monitor for each provide call, built on the injected connection activity
            // monitor factory.
            return new SessionActivityMonitorImpl(connectionActivityMonitorFactory);
        }
    }
}
