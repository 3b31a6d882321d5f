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

/**
 * This interface provides access to the Diffusion services needed to implement a RestClient and
 * the commands run through it.
 *
 */
public interface RestClientContext {
    /**
     * Get thread pools
     */
    CommonThreadPools getThreadPools();

    /**
     * Get the session indices.
     *
     * @return SessionIndices
     */
    SessionIndex getSessionIndex();

    /**
     * Get the session event notifier.
     *
     * @return SessionEventNotifier
     */
    SessionEventNotifier getSessionEventNotifier();

    /**
     * Get the active session collection
     *
     * @return ClientSessions
     */
    MutableClientSessions getClientSessions();

    /**
     * Get the global session metrics
     *
     * @return SessionMetrics
     */
    SessionMetrics getGlobalSessionMetrics();

    /**
     * Get the AuthenticationManager
     *
     * @return AuthenticationManager
     */
    AuthenticationManager getAuthenticationManager();

    /**
     * Get the FixedSessionPropertiesGenerator
     */
    FixedSessionPropertiesGenerator getFixedSessionPropertiesGenerator();

    /**
     * Get the GeoIPManager
     *
     * @return GeoIPManager
     */
    GeoIPManager getGeoIpManager();

    /**
     * Get the generator of the session tokens that REST clients are given
     *
     * @return SessionTokenGenerator
     */
    SessionTokenGenerator getSessionTokenGenerator();
}
