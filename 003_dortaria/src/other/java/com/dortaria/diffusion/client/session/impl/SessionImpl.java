/*
 * A client session that delegates identity, state and closed checks to an InternalSession. Its
 * features and attributes are looked up as components of a per-session dependency container, which
 * is a child of a global container. start starts that container only when the internal session
 * reports that it started. close detaches and disposes the container, then closes the internal
 * session. feature requires an interface type and maps lookup failures to distinct exceptions.
 */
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
 * Implementation of a {@link Session}.
 */
@Immutable
public final class SessionImpl implements Session {

    private final MutablePicoContainer globalDependencies;
    private final MutablePicoContainer sessionDependencies;
    private final InternalSession internalSession;

    /**
     * Constructor.
     *
     * @param globalDependencies  - the container for shared resources
     * @param sessionDependencies - the container for session resources
     * @param internalSession     - the internal session
     */
    public SessionImpl(
        MutablePicoContainer globalDependencies,
        MutablePicoContainer sessionDependencies,
        InternalSession internalSession) {
        this.globalDependencies = globalDependencies;
        this.sessionDependencies = sessionDependencies;
        this.internalSession = internalSession;
    }

    /**
     * Get the {@link InternalSession}.
     *
     * @return the {@link InternalSession}.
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
    public void start() {
        // Guards against starting after close, matching the check made in feature.
        internalSession.checkNotClosed();
        // The session container is started only when internalSession.start() returns true, so a
        // start call that the internal session declines does not start the container again.
        if (internalSession.start()) {
            sessionDependencies.start();
        }
    }

    @Override
    public void close() {
        // Disposal happens only if removal succeeded, so a repeated close does not dispose the
        // container twice. The internal session is closed either way.
        if (globalDependencies.removeChildContainer(sessionDependencies)) {
            sessionDependencies.dispose();
        }
        internalSession.close();
    }

    @Override
    public <T extends Feature> T feature(Class<T> featureInterface) throws IllegalArgumentException,
        UnsupportedOperationException {

        // Classes are refused as well as null, because features are looked up by their interface
        // type.
        if (featureInterface == null || !featureInterface.isInterface()) {
            throw new IllegalArgumentException("Feature interface is null or is not an interface");
        }

        // Disallow use after close
        internalSession.checkNotClosed();

        T feature;
        try {
            feature = sessionDependencies.getComponent(featureInterface);
        }
        catch (AbstractInjector.UnsatisfiableDependenciesException e) {
            // A feature whose own dependencies cannot be satisfied is reported as
            // IllegalStateException. A feature that is not registered at all becomes
            // UnsupportedOperationException below.
            throw new IllegalStateException(
                "Could not get feature " + featureInterface.getSimpleName() + " due to a dependency issue", e);
        }
        if (feature == null) {
            throw new UnsupportedOperationException("Feature " + featureInterface.getSimpleName() + " unavailable");
        }

        return feature;
    }

    @Override
    public SessionAttributes getAttributes() {
        // Unlike feature, this lookup makes no closed check and simply returns what the container
        // holds.
        return sessionDependencies.getComponent(SessionAttributes.class);
    }

    @Override
    public String toString() {
        return String.format("<%s %s>", getSessionId(), getState());
    }
}
