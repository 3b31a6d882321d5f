/*
 * Exposes a client session by passing identity, state, close and listener calls to the wrapped
 * internal session. Features, attributes, session properties and locks are looked up from the
 * session's own dependency container on each call. Both references are set once in the constructor
 * and never change, so every call sees the same internal session and the same container.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.ClientSessionLocks;
import com.dortaria.diffusion.client.internal.session.ClientSessionProperties;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.java7.Functions;
import org.picocontainer.PicoContainer;
import org.picocontainer.injectors.AbstractInjector;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * A {@link Session} implementation.
 *
 * This provides a public interface for the session.
 */
@Immutable
public final class SessionImpl implements Session {

    /**
     * Per-session container, queried on each call for features, attributes, locks and properties;
     * nothing fetched from it is cached here.
     */
    private final PicoContainer sessionDependencies;
    private final InternalSession internalSession;

    /**
     * Constructor
     */
    public SessionImpl(
            PicoContainer sessionDependencies,
            InternalSession internalSession) {
        this.sessionDependencies = sessionDependencies;
        this.internalSession = internalSession;
    }

    /**
     * Package-private, so other classes in this package can reach the internal session behind the
     * public view.
     */
    InternalSession getInternalSession() {
        return internalSession;
    }

    @Override
    public String getPrincipal() {
        return internalSession.getPrincipal();
    }

    @Override
    public SessionId getSessionId() {
        return internalSession.getSessionId();
    }

    @Override
    public State getState() {
        return internalSession.getState();
    }

    @Override
    public void close() {
        internalSession.close();
    }

    @Override
    public <T extends Feature> T feature(Class<T> featureInterface)
        throws
            IllegalArgumentException,
            UnsupportedOperationException {

        // Checks run in order: a null argument raises NullPointerException, and a class or enum
        // type raises IllegalArgumentException before the container is consulted.
        Objects.requireNonNull(featureInterface, "featureInterface is null");
        if (!featureInterface.isInterface()) {
            throw new IllegalArgumentException(
                "Feature interface is not an interface");
        }
        T feature;
        try {
            // If the container finds a component for the interface but cannot build it because one
            // of its own dependencies is absent, the failure becomes IllegalStateException, not an
            // unsupported feature.
            feature = sessionDependencies.getComponent(featureInterface);
        }
        catch (AbstractInjector.UnsatisfiableDependenciesException e) {
            throw
                new IllegalStateException(
                    "Could not get feature " +
                    featureInterface.getSimpleName() +
                    " due to a dependency issue",
                    e);
        }
        // An interface with no registered component gives null, which becomes
        // UnsupportedOperationException naming the interface's simple name.
        if (feature == null) {
            throw new UnsupportedOperationException(
                "Feature " +
                featureInterface.getSimpleName() +
                " unavailable");
        }
        return feature;
    }

    @Override
    public SessionAttributes getAttributes() {
        return sessionDependencies.getComponent(SessionAttributes.class);
    }

    @Override
    public String toString() {
        // Calls the getters rather than reading fields, so the text shows the state at the moment
        // of the call, in the form "<" + id + " " + state + ">".
        return "<" + getSessionId() + " " + getState() + ">";
    }

    @Override
    public void addListener(Listener listener) {
        // The listener is null-checked before anything is registered, then wrapped together with
        // this public session and handed to the internal session.
        internalSession.addListener(
            new SessionListenerAdapter(
                this,
                Objects.requireNonNull(listener, "listener is null")));
    }

    @Override
    public void removeListener(Listener listener) {
        // Builds a new adapter around the same listener, so removal finds the adapter added by
        // addListener only if the internal session matches adapters by equality rather than
        // identity.
        internalSession.removeListener(
            new SessionListenerAdapter(
                this,
                Objects.requireNonNull(listener, "listener is null")));
    }

    @Override
    public CompletableFuture<SessionLock> lock(String lockName) {
        // Defaults the scope to releasing the lock when the session is lost.
        return lock(lockName, SessionLockScope.UNLOCK_ON_SESSION_LOSS);
    }

    @Override
    public CompletableFuture<SessionLock> lock(
            String lockName,
            SessionLockScope scope) {
        ClientSessionLocks locks = sessionDependencies
            .getComponent(ClientSessionLocks.class);
        CompletableFuture<SessionLock> cf = locks.lock(lockName, scope);
        // thenApply with an identity function yields a dependent future, so a caller who completes
        // or cancels it cannot directly complete the future owned by the lock service.
        CompletableFuture<SessionLock> cf2 = cf.thenApply(Functions.identity());
        // Propagate cancellation of the returned future to the underlying one
        cf2.whenComplete((v, t) -> {
            // The callback runs for every completion of cf2, including results and failures passed
            // through from cf; only the cancelled case is acted on.
            if (cf2.isCancelled()) {
                cf.cancel(true);
            }
        });
        return cf2;
    }

    @Override
    public CompletableFuture<Map<String, String>> getSessionProperties() {
        // Resolved from the container on each call; the future comes straight from that component.
        return sessionDependencies
            .getComponent(ClientSessionProperties.class)
            .getSessionProperties();
    }

}
