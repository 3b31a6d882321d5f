package com.dortaria.diffusion.statistics.metriccollectors;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;

import java.util.List;
import java.util.Set;

/**
 * Indexed collection of {@link Metrics.SessionMetricCollector}s. Supports finding all
 * metric collectors applicable to a given session and computing the
 * corresponding composite metrics for that session.
 */
interface SessionMetricCollectors {

    /**
     * Adds the collector, replacing any with the same name, and returns the sessions whose metrics
     * may change; an equal collector already present yields an empty set.
     */
    Set<Client> put(Metrics.SessionMetricCollector collector, Query<SessionProperties> interestingProperties)
        throws AccessDeniedException;

    /**
     * Returns the sessions the removed collector applied to; an unknown name yields an empty set.
     */
    Set<Client> remove(String name) throws AccessDeniedException;

    List<Metrics.SessionMetricCollector> getCollectors();

    /**
     * Combines the server-wide metrics with those of every collector whose query matches the
     * session.
     */
    SessionMetrics metricsFor(SessionProperties session);

    boolean hasCollector(String name);
}
