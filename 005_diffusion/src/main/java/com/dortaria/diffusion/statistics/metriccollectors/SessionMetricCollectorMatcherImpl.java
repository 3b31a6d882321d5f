/*
 * Keeps every session pointed at the SessionMetrics object that the current session metric
 * collectors assign it, and keeps open and connected counts consistent as collectors and sessions
 * change. A collector put or remove goes through metricCollectors, which returns the clients whose
 * assignment may change. Each of those sessions is rewired: its metrics object is swapped under
 * the session's lock, and counts move from the old object to the new. start restores persisted
 * collectors before registering the Listener, which adjusts counts on session lifecycle events.
 * put and remove reject names listed in a system property with AccessDeniedException; putLocal and
 * removeLocal skip that check but still write to the file store.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Mapper between a {@link SessionMetricCollectorServices} interface-provided
 * collector and a real {@link SessionMetrics} object that the server core
 * can use.
 */
@ThreadSafe
public final class SessionMetricCollectorMatcherImpl implements SessionMetricCollectorMatcher {
    private static final Logger LOG = I18nLogger.getLogger(SessionMetricCollectorMatcherImpl.class);

    /**
     * The system property to load in a comma separated list of collectors which are reserved
     * for system use and cannot be put or removed by user command.
     */
    public static final String RESERVED_COLLECTORS_PROPERTY = "diffusion.reserved_session_metric_collectors";

    private final SessionEventNotifiers notifiers;
    private final SessionIndex sessionIndex;
    private final SessionMetricCollectors metricCollectors;
    /**
     * A single Listener instance, so stop removes exactly the object that start added.
     */
    private final Listener listener = new Listener();
    /**
     * Given back to a session when it closes, replacing whatever collector metrics it had.
     */
    private final SessionMetrics serverSessionMetrics;

    private final SessionMetricCollectorFileStore fileStore;

    /**
     * Names that put and remove refuse; membership is checked with contains on the exact name.
     */
    private final Set<String> reservedCollectors;

    /**
     * Creates a new instance.
     *
     * @param serverSessionMetrics The server's session metrics object.
     * @param notifiers Delegate for session status change observers.
     * @param sessionIndex Session attribute index.
     * @param metricRegistry Container for the metrics created by this class.
     * @param management Reference for JMX registration.
     * @param fileStore Persistence storage for serialised objects.
     */
    public SessionMetricCollectorMatcherImpl(
            final SessionMetrics serverSessionMetrics,
            final SessionEventNotifiers notifiers,
            final SessionIndex sessionIndex,
            final DiffusionMetricRegistry metricRegistry,
            final ManagementService management,
            final SessionMetricCollectorFileStore fileStore) {
        // The property value is split on commas and each part is trimmed. For example, "a, b"
        // gives the reserved set {"a", "b"}.
        this(serverSessionMetrics,
                notifiers,
                sessionIndex,
                new SessionMetricCollectorsImpl(sessionIndex, serverSessionMetrics, metricRegistry, management),
                fileStore,
                ImmutableSortedSet.of(
                        Stream.of(ConfigurationUtils.getSystemProperty(RESERVED_COLLECTORS_PROPERTY, "")
                                .split(",")).map(String::trim).toArray(String[]::new))
        );
    }

    /**
     * Package-private constructor that takes the collectors and reserved names directly instead of
     * reading them from configuration.
     */
    SessionMetricCollectorMatcherImpl(
            final SessionMetrics serverSessionMetrics,
            final SessionEventNotifiers notifiers,
            final SessionIndex sessionIndex,
            final SessionMetricCollectors metricCollectors,
            final SessionMetricCollectorFileStore fileStore,
            final Set<String> reservedCollectors) {
        this.serverSessionMetrics = serverSessionMetrics;
        this.notifiers = notifiers;
        this.sessionIndex = sessionIndex;
        this.metricCollectors = metricCollectors;
        this.fileStore = fileStore;
        this.reservedCollectors = reservedCollectors;
    }

    @Override
    public void start() {
        // Each stored collector is re-parsed. A filter that no longer parses makes getResult throw
        // InvalidCollectorException, which is logged, and that collector is skipped while the rest
        // are still restored. This path calls metricCollectors.put directly, so nothing is written
        // back to the store.
        fileStore.restore(collector -> {
            try {
                rewireAffectedSessions(
                        metricCollectors.put(collector, parse(collector).getResult()));
            } catch (InvalidCollectorException ex) {
                LOG.error("PERSISTENCE_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", collector, ex);
            }
        });
        // The listener is added only after restoration, so the session events it handles are
        // matched against the restored collectors.
        notifiers.addNotifier(listener);
    }

    @Override
    public void stop() {
        notifiers.removeNotifier(listener);
    }

    @Override
    public CompletableFuture<ErrorReportList> put(SessionDescription session, Metrics.SessionMetricCollector collector) {
        // The reserved check throws out of put before parsing, rather than returning a failed
        // future.
        checkNotReserved(collector.getName());
        try {
            putLocal(collector, parse(collector).getResult());
            return CompletableFuture.completedFuture(ErrorReportList.SUCCESS);
        } catch (InvalidCollectorException ex) {
            // getResult wraps the throwable that parse stored, which is always a ParserException.
            // Its error list becomes the normal future result instead of a failure.
            return CompletableFuture.completedFuture(((ParserException)ex.getCause()).getErrorList());
        }
    }

    @Override
    public ParseResult<Query<SessionProperties>, ErrorReportList> parse(final Metrics.SessionMetricCollector collector) {
        try {
            // On success the error is null, so getResult returns the query. On failure the result
            // is null, and both the error list and the exception are kept for later use.
            return new ParseResult<>(sessionIndex.parseQuery(collector.getSessionFilter()), null, null);
        } catch (ParserException ex) {
            return new ParseResult<>(null, ex.getErrorList(), ex);
        }
    }

    @Override
    public void putLocal(final Metrics.SessionMetricCollector collector, final Query<SessionProperties> query) {
        // Sessions are rewired to the new collector's metrics before the collector is added to the
        // file store.
        rewireAffectedSessions(metricCollectors.put(collector, query));
        fileStore.add(collector);
    }

    @Override
    public CompletableFuture<Void> remove(SessionDescription session, String collectorName) {
        // The future always completes with null; the only failure is the AccessDeniedException
        // thrown for a reserved name.
        checkNotReserved(collectorName);
        removeLocal(collectorName);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void removeLocal(final String name) {
        rewireAffectedSessions(metricCollectors.remove(name));
        fileStore.remove(name);
    }

    @Override
    public List<Metrics.SessionMetricCollector> getCollectors() {
        return metricCollectors.getCollectors();
    }

    @Override
    public boolean hasCollector(String name) {
        return metricCollectors.hasCollector(name);
    }

    /**
     * Each affected Client is rewired through its SessionProperties.
     */
    private void rewireAffectedSessions(final Set<Client> affectedSessions) {
        affectedSessions.forEach(s -> rewireAffectedSession(s.getSessionProperties()));
    }

    private void checkNotReserved(final String name) {
        if (reservedCollectors.contains(name)) {
            throw new AccessDeniedException("The metric collector \"" + name + "\" is reserved for system use and " +
                "cannot be modified.");
        }
    }

    /**
     * Recomputes one session's metrics and moves its counts from the old metrics object to the new
     * one.
     */
    private void rewireAffectedSession(final SessionProperties properties) {
        final Client session = properties.getClient();
        final SessionMetrics newMetrics;
        final SessionMetrics oldMetrics;
        final boolean connected;

        // Looking up the new metrics, swapping them in and reading the connected flag all happen
        // under the session's lock, so the three values are consistent with one another. The count
        // updates then run outside the lock.
        synchronized (session) {
            newMetrics = metricCollectors.metricsFor(properties);
            oldMetrics = session.setSessionMetrics(newMetrics);
            connected = session.isConnected();
        }

        // A connected session is counted in both the open and connected totals, so both move. A
        // disconnected session was already removed from the connected count on disconnect, so only
        // the open count moves. The decrement action is given for the old metrics and the
        // increment action for the new.
        if (connected) {
            CompositeSessionMetrics.applyToDifference(
                    oldMetrics,
                    x -> {
                        x.decrementOpenSessions();
                        x.decrementConnectedSessions();
                    },
                    newMetrics,
                    x -> {
                        x.incrementOpenSessions();
                        x.incrementConnectedSessions();
                    });
        } else {
            CompositeSessionMetrics.applyToDifference(
                    oldMetrics,
                    SessionMetrics::decrementOpenSessions,
                    newMetrics,
                    SessionMetrics::incrementOpenSessions);
        }
    }

    @ThreadSafe
    private final class Listener implements SessionEventNotifier {
        @Override
        public void onSessionOpen(final SessionProperties properties) {
            // A newly opened session is counted both open and connected on its freshly assigned
            // metrics.
            final SessionMetrics newMetrics = metricCollectors.metricsFor(properties);
            properties.getClient().setSessionMetrics(newMetrics);
            newMetrics.incrementOpenSessions();
            newMetrics.incrementConnectedSessions();
        }

        @Override
        public void onSessionFailover(
                final Map<String, String> oldValues,
                final SessionProperties properties) {
            // A session failed over from another server is counted open here; it is counted
            // connected when its client reconnects.
            final SessionMetrics newMetrics = metricCollectors.metricsFor(properties);
            properties.getClient().setSessionMetrics(newMetrics);
            newMetrics.incrementOpenSessions();
        }

        @Override
        public void onSessionReconnect(
                final Map<String, String> oldValues,
                final SessionProperties properties) {
            // Reconnect keeps the metrics object already assigned and only restores its connected
            // count.
            properties.getClient().getSessionMetrics().incrementConnectedSessions();
        }

        @Override
        public void onSessionDisconnect(
                final SessionProperties properties,
                boolean awaitingReconnection) {
            // The connected count drops, but the session stays counted as open until it closes.
            properties.getClient().getSessionMetrics().decrementConnectedSessions();
        }

        @Override
        public void onSessionClose(ClientControl.CloseReason reason, SessionProperties properties) {
            // Swapping back to the server-wide metrics returns the previous object, which then
            // loses this session from its open count.
            final SessionMetrics previous =
                    properties.getClient().setSessionMetrics(serverSessionMetrics);

            previous.decrementOpenSessions();
        }

        @Override
        public void onSessionUpdate(
                final Map<String, String> oldProperties,
                final SessionProperties newProperties) {
            // Changed session properties can change which collectors match, so the session is
            // rewired exactly as it is after a collector change.
            rewireAffectedSession(newProperties);
        }
    }
}
