package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionId;

import net.jcip.annotations.Immutable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.injectors.AbstractInjector;

/**
 * Implementation class for {@link Session}.
 *
 * <P>
 * A {@link Session} to the data push system.
 * <p>
 * This class represents a connection to the push server, and is used to publish and subscribe to push data.
 *
 * <P>
 * Implementation notes: This implementation is thread safe.
 *
 */
@Immutable
public final class SessionImpl implements Session {

    /**
     * The session dependency container.
     */
    private final MutablePicoContainer sessionDependencies;

    /**
     * The internal session.
     */
    private final InternalSession internalSession;

    /**
     * Constructor.
     *
     * @param sessionDependencies the {@link MutablePicoContainer}
     * @param internalSession the {@link InternalSession}
     */
    public SessionImpl(
            MutablePicoContainer sessionDependencies,
            InternalSession internalSession) {

        this.sessionDependencies = sessionDependencies;
        this.internalSession = internalSession;
    }

    /**
     * Returns the internal session.
     *
     * @return the {@link InternalSession}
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

    /**
     * Nothing happens here because the session container is started by the factory before
     * connecting.
     */
    @Override
    public void start() {
        // Nothing to do.
    }

    @Override
    public void close() {
        internalSession.close();
    }

    @Override
    public <T extends Feature> T feature(Class<T> featureInterface) throws IllegalArgumentException,
            UnsupportedOperationException {

        // Only interfaces are accepted, because features are looked up by their interface type in
        // the container.
        if (featureInterface == null || !featureInterface.isInterface()) {
            throw new IllegalArgumentException("Feature interface is null or is not an interface");
        }

        // This will throw an IllegalStateException if the session is closed already
        internalSession.checkNotClosed();

        // Find the feature from the instance specific dependencies -> this will throw an
        // AbstractInjector.UnsatisfiableDependenciesException if a dependency has not been set up
        final T feature;

        try {
            // The lookup uses the session container, which falls back to its global parent, so
            // features can come from either.
            feature = sessionDependencies.getComponent(featureInterface);
        } catch(AbstractInjector.UnsatisfiableDependenciesException e) {
            // A registered feature that cannot be built is reported as IllegalStateException. This
            // keeps it distinct from a feature that is simply not registered.
            throw new IllegalStateException("Could not get feature " + featureInterface.getSimpleName() +
                    " due to a dependency issue", e);
        }

        // Check not found
        if (feature == null) {
            // Null means no component is registered for this interface.
            throw new UnsupportedOperationException("Feature " + featureInterface.getSimpleName() + " unavailable");
        }

        return feature;
    }

    @Override
    public SessionAttributes getAttributes() {

        // This returns the attributes instance that the factory registered when the session was
        // opened.
        return sessionDependencies.getComponent(SessionAttributes.class);
    }

    @Override
    public String toString() {
        return String.format("<%s %s>", getSessionId(), getState());
    }

    @Override
    public void addListener(Listener listener) {
        // The listener is wrapped so that callbacks receive this public session rather than the
        // internal one.
        internalSession.addListener(new SessionListenerAdapter(this, listener));
    }

    @Override
    public void removeListener(Listener listener) {
        // A new adapter is built here, not the one that addListener added, so removal depends on
        // how adapters compare for equality.
        internalSession.removeListener(new SessionListenerAdapter(this, listener));
    }
}
