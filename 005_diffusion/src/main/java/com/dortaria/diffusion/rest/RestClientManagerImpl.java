/*
 * Manages REST sessions keyed by session token strings. authenticate passes credentials and
 * generated session properties to the authentication manager. Only when the callback allows does
 * it build a RestClient, register it with the session index, the event notifier and the client
 * sessions, and store it under a freshly generated token. verify, invalidate and get look clients
 * up in the token map; verify and a cleanup task that repeats every five minutes close clients
 * unused for longer than the timeout and drop their entries. Every method that touches the map is
 * synchronized on the instance.
 */
package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RestClientManager implementation
 */
@ThreadSafe
public final class RestClientManagerImpl implements RestClientManager {

    private static final Logger LOG = LoggerFactory.getLogger(RestClientManagerImpl.class);
    private static final String CONNECTOR_NAME = "REST Connector";
    /**
     * Serves as both the initial delay and the gap between cleanup runs; because the delay is
     * fixed, a slow sweep pushes the next one later.
     */
    private static final long INTERVAL_IN_MINS_TO_REMOVE_TIMED_OUT_TOKENS = 5L;

    private final RestClientContext restClientContext;
    /**
     * A client counts as timed out once the milliseconds since its last use strictly exceed this
     * value.
     */
    private final long sessionTokenTimeoutInMs;

    /**
     * Each key is the string form of a client's session token, the same string verify, invalidate
     * and get receive. Entries are added only in newRestClient and removed by verify, invalidate
     * and cleanup.
     */
    @GuardedBy("this")
    private final Map<String, RestClient> restClientMap = new HashMap<>();

    public RestClientManagerImpl(RestClientContext restClientContext, long sessionTokenTimeoutInMs) {
        this.restClientContext = restClientContext;
        this.sessionTokenTimeoutInMs = sessionTokenTimeoutInMs;
        // Every instance starts its own repeating cleanup, whose first run comes five minutes
        // after construction.
        scheduleCleanUpTask();
    }

    @Override
    public CompletableFuture<RestClient> authenticate(
        String principal,
        String password,
        String remoteAddress,
        Map<String, String> userSessionProperties
    ) {
        // A null principal becomes an empty string, so property generation and authentication
        // always receive a non-null principal.
        principal = principal == null ? "" : principal;
        // A null password means no credentials rather than password credentials.
        final Credentials credentials = password == null ?
            CredentialsImpl.NO_CREDENTIALS :
            CredentialsImpl.createPasswordCredentials(password);

        final CustomAuthCallback callback = new CustomAuthCallback();
        final Map<String, String> sessionProperties =
            createFixedSessionProperties(remoteAddress, principal, userSessionProperties);
        // The result fails with AuthenticationException unless the handler called allow, so a
        // denied request never registers a client or stores a token. A control authentication
        // handler answers later, on its control session's thread.
        authenticate(principal, credentials, sessionProperties, userSessionProperties, callback);
        // thenApply runs newRestClient on whichever thread completes the answer, or on this
        // caller's thread if the answer is already complete. A denial propagates as the returned
        // future's failure.
        return callback.answer.thenApply(authProperties -> newRestClient(sessionProperties, authProperties));
    }

    private synchronized RestClient newRestClient(
        Map<String, String> sessionProperties,
        Map<String, String> authProperties) {

        // The granted authentication properties are applied to sessionProperties before the client
        // is built from that map.
        ServerPropertyUtils.updateSessionProperties(sessionProperties, authProperties);

        final RestClient restClient = new RestClient(
            Instant.now(),
            sessionProperties,
            restClientContext.getGlobalSessionMetrics(),
            this
        );
        // The token must be set before registration and before the map put, which keys on
        // getSessionToken().
        restClient.replaceSessionToken(restClientContext.getSessionTokenGenerator().next());

        registerRestClient(restClient, sessionProperties);

        restClientMap.put(restClient.getSessionToken().toString(), restClient);
        return restClient;
    }

    @Override
    public synchronized void verify(String tokenString) {
        final RestClient restClient = restClientMap.get(tokenString);

        if (restClient == null) {
            throw new IllegalArgumentException("Unknown session token: " + tokenString);
        }

        // An expired client is closed and removed, and the caller gets the same message as for an
        // unknown token.
        if (hasTimedOut(restClient)) {
            closeRestClient(restClient, ClientControl.CloseReason.ABORTED);
            restClientMap.remove(tokenString);
            throw new IllegalArgumentException("Unknown session token: " + tokenString);
        }

        // A disconnected client stays in the map, and its last-used time is not refreshed here.
        // The cleanup task removes it once it times out.
        if (!restClient.isConnected()) {
            throw new SessionClosedException();
        }
        // Refreshing on each successful verify gives a sliding expiry: a token used regularly
        // never times out.
        restClient.updateLastUsedTime(Instant.now());
    }

    @Override
    public synchronized void invalidate(String sessionToken) {
        // The entry is removed even when the client is already disconnected; closeRestClient then
        // returns without doing anything.
        final RestClient restClient = restClientMap.remove(sessionToken);
        if (restClient == null) {
            throw new IllegalArgumentException("Unknown session token: " + sessionToken);
        }
        closeRestClient(restClient, ClientControl.CloseReason.ABORTED);
    }

    @Override
    public synchronized RestClient get(String sessionToken) {
        return restClientMap.get(sessionToken);
    }

    /**
     * This does not remove the entry from restClientMap. Callers remove it themselves: verify and
     * invalidate directly, and cleanup through removeIf. A client already closed (by a control
     * client) is not closed again.
     */
    @Override
    public synchronized void closeRestClient(RestClient restClient, ClientControl.CloseReason closeReason) {
        if (!restClient.isConnected()) {
            return;
        }
        LOG.debug("Closing REST client {} due to {} reason", restClient, closeReason);
        // The session event of the close takes only its open count, as a session's close does
        restClient.getSessionMetrics().decrementConnectedSessions();
        // The client is reported closed and dropped from the session index before disconnect is
        // called last.
        restClientContext.getSessionEventNotifier().onSessionClose(closeReason,
            restClient.getSessionProperties());
        restClientContext.getClientSessions().notifyClosed(restClient,closeReason);
        restClientContext.getSessionIndex().remove(restClient);
        restClient.disconnect();
    }

    /**
     * Called from newRestClient while its lock is held. The SessionProperties returned by the
     * index replace the client's own, so the open event and client sessions see the index's
     * version.
     */
    private void registerRestClient(RestClient restClient, Map<String, String> sessionPropertiesMap) {
        final SessionProperties sessionProperties =
            restClientContext.getSessionIndex().update(
                restClient,
                sessionPropertiesMap
            );

        restClient.setSessionProperties(sessionProperties);
        restClientContext.getSessionEventNotifier().onSessionOpen(sessionProperties);
        restClientContext.getClientSessions().put(restClient);
    }

    /**
     * One instance per authenticate call. allow copies the granted properties into its own map
     * before completing answer. Once answer is complete, a later allow or deny cannot change its
     * result.
     */
    @NotThreadSafe
    static final class CustomAuthCallback implements AuthenticationManager.Callback {

        private final Map<String, String> authProperties = new HashMap<>();
        /**
         * Completed with the granted properties on allow, failed with AuthenticationException on
         * deny.
         */
        private final CompletableFuture<Map<String, String>> answer = new CompletableFuture<>();

        @Override
        public void allow(Map<String, String> properties) {
            LOG.debug("Authenticated with properties [{}]", properties);
            authProperties.putAll(properties);
            answer.complete(authProperties);
        }

        @Override
        public void deny() {
            LOG.debug("Authentication denied");
            answer.completeExceptionally(new AuthenticationException());
        }
    }

    private void scheduleCleanUpTask() {
        LOG.trace("Starting REST Client cleanup service to remove timed out session tokens");
        restClientContext.getThreadPools().getBackgroundThreadPool()
            .scheduleWithFixedDelay(
                this::cleanup,
                INTERVAL_IN_MINS_TO_REMOVE_TIMED_OUT_TOKENS,
                INTERVAL_IN_MINS_TO_REMOVE_TIMED_OUT_TOKENS,
                TimeUnit.MINUTES);
    }

    /**
     * Runs on a background pool thread and holds the instance lock, so verify, get and invalidate
     * wait until a sweep ends.
     */
    private synchronized void cleanup() {
        // Remove through the iterator so the map is not modified while it is being traversed
        restClientMap.values().removeIf(restClient -> {
            if (hasTimedOut(restClient)) {
                LOG.trace("Closing REST client {} with timed out session token", restClient);
                closeRestClient(restClient, ClientControl.CloseReason.ABORTED);
                return true;
            }
            return false;
        });
    }

    private boolean hasTimedOut(RestClient restClient) {
        // Example: with a 60000 ms timeout, a client last used 60001 ms ago has timed out; at
        // exactly 60000 ms it has not.
        return (Duration.between(restClient.getLastUsedTime(), Instant.now()).toMillis() > sessionTokenTimeoutInMs);
    }

    private void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> fixedSessionProperties,
        Map<String, String> userSessionProperties,
        CustomAuthCallback callback
    ) {

        restClientContext.getAuthenticationManager().authenticate(
            principal,
            credentials,
            fixedSessionProperties,
            userSessionProperties,
            callback
        );
    }

    /**
     * Starts from the generated fixed properties. A user entry overrides or adds a key only when
     * that key is settable and its value is non-null; other entries are dropped without error.
     * userSessionProperties must not be null because forEach is called on it.
     */
    Map<String, String> createFixedSessionProperties(
        String remoteAddress,
        String principal,
        Map<String, String> userSessionProperties) {

        final Map<String, String> fixedSessionProperties =
            restClientContext
                .getFixedSessionPropertiesGenerator()
                .generate(principal,
                    remoteAddress,
                    ClientType.REST,
                    CONNECTOR_NAME,
                    TransportType.OTHER,
                    restClientContext.getGeoIpManager().getGeoIPData(
                        remoteAddress)
                );

        userSessionProperties.forEach((key, value) -> {
            if (ServerPropertyUtils.isSettableSessionProperty(key) && value != null) {
                fixedSessionProperties.put(key, value);
            }
        });

        return fixedSessionProperties;
    }

    /**
     * Returns a copy, so callers can iterate the tokens without holding the lock.
     */
    synchronized List<String> getSessionTokens() {
        return new ArrayList<>(restClientMap.keySet());
    }

}
