/*
 * Holds the server services that a RestClient and the commands run through it need, and hands each
 * back through the matching RestClientContext getter. All nine references are final and set once
 * in the constructor, so every getter returns the same object for the lifetime of the instance.
 * Nothing is built, wrapped or checked here; each getter returns exactly what the constructor
 * received.
 */
package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.clients.geoip.GeoIPManager;
import com.dortaria.diffusion.clients.impl.MutableClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.token.SessionTokenGenerator;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of the RestClientContext.
 *
 */
@ThreadSafe
public final class RestClientContextImpl implements RestClientContext {
    private final SessionIndex sessionIndex;
    private final SessionEventNotifier sessionEventNotifier;
    private final SessionMetrics globalSessionMetrics;
    private final MutableClientSessions clientSessions;
    private final CommonThreadPools threadPools;
    private final AuthenticationManager authenticationManager;
    private final FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator;
    private final GeoIPManager geoIPManager;
    private final SessionTokenGenerator sessionTokenGenerator;

    /**
     * Constructor.
     *
     * @param sessionIndex  the session index
     * @param sessionEventNotifier the session event notifier
     * @param globalSessionMetrics global session metrics
     * @param clientSessions the {@link MutableClientSessions}
     * @param threadPools Thread pools
     * @param authenticationManager the {@link AuthenticationManager}
     * @param fixedSessionPropertiesGenerator the {@link FixedSessionPropertiesGenerator}
     * @param geoIPManager the {@link GeoIPManager}
     * @param sessionTokenGenerator the {@link SessionTokenGenerator}
     */
    public RestClientContextImpl(
        SessionIndex sessionIndex,
        SessionEventNotifier sessionEventNotifier,
        SessionMetrics globalSessionMetrics,
        MutableClientSessions clientSessions,
        CommonThreadPools threadPools,
        AuthenticationManager authenticationManager,
        FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator,
        GeoIPManager geoIPManager,
        SessionTokenGenerator sessionTokenGenerator) {
        // The constructor does no null checks, so a null argument is stored as is and later comes
        // back from its getter as null.
        this.sessionIndex = sessionIndex;
        this.sessionEventNotifier = sessionEventNotifier;
        this.globalSessionMetrics = globalSessionMetrics;
        this.clientSessions = clientSessions;
        this.threadPools = threadPools;
        this.authenticationManager = authenticationManager;
        this.fixedSessionPropertiesGenerator = fixedSessionPropertiesGenerator;
        this.geoIPManager = geoIPManager;
        this.sessionTokenGenerator = sessionTokenGenerator;
    }

    /**
     * This getter and the ones after it only return the stored reference and do no lookup or lazy
     * creation, so callers share the same service objects.
     */
    @Override
    public CommonThreadPools getThreadPools() {
        return threadPools;
    }

    @Override
    public SessionIndex getSessionIndex() {
        return sessionIndex;
    }

    @Override
    public SessionEventNotifier getSessionEventNotifier() {
        return sessionEventNotifier;
    }

    @Override
    public MutableClientSessions getClientSessions() {
        return clientSessions;
    }

    @Override
    public SessionMetrics getGlobalSessionMetrics() {
        return globalSessionMetrics;
    }

    /**
     * Gives callers the same AuthenticationManager the constructor received, so authentication
     * done through this context uses that instance.
     */
    @Override
    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    @Override
    public FixedSessionPropertiesGenerator getFixedSessionPropertiesGenerator() {
        return fixedSessionPropertiesGenerator;
    }

    /**
     * Returns the geoIPManager field; the interface spells this getter getGeoIpManager.
     */
    @Override
    public GeoIPManager getGeoIpManager() {
        return geoIPManager;
    }

    @Override
    public SessionTokenGenerator getSessionTokenGenerator() {
        // Returns the generator supplied at construction, so token generation through every use of
        // this context goes through that one object.
        return sessionTokenGenerator;
    }
}
