/*
 * Plugs session metric collectors into the generic replicated collector base class. The public
 * constructor builds a SessionMetricCollectorMatcherImpl from the server session metrics,
 * notifiers, index, registry, management service and file store, and passes it to the base
 * together with the replication collaborators. The base is parameterised with a cqengine Query
 * over SessionProperties as the parsed filter, and with ErrorReportList as both the parse-error
 * type and the put-result type. A parse error is therefore returned as a normally completed future
 * holding the error list, not as a failed future, so callers must inspect the result.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.SessionMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of the {@link ReplicationSessionMetricCollectorServices} interface.
 */
@ThreadSafe
public final class ReplicationSessionMetricCollectorServicesImpl extends
        AbstractCollectorReplicationServices<Metrics.SessionMetricCollector,
                SessionMetricCollectorMatcher,
                Query<SessionProperties>,
                ErrorReportList,
                ErrorReportList>
        implements ReplicationSessionMetricCollectorServices {

    /**
     * Creates a new instance.
     *
     * @param serverSessionMetrics The server's session metrics object.
     * @param notifiers Delegate for session status change observers.
     * @param sessionIndex Session attribute index.
     * @param metricRegistry Container for the metrics created by this class.
     * @param management Reference for JMX registration.
     * @param partitionServiceRouter Router for other CompleteableFuture based services.
     * @param multiplexerManager Replication manager.
     * @param replicationLogger Log query details written by replication log consumer.
     * @param serialiser serialiser/deserialiser for requests served by controller.
     * @param fileStore replication persistence to file store.
     */
    public ReplicationSessionMetricCollectorServicesImpl(
            final SessionMetrics serverSessionMetrics,
            final SessionEventNotifiers notifiers,
            final SessionIndex sessionIndex, 
            final DiffusionMetricRegistry metricRegistry,
            final ManagementService management,
            final Partition0ServiceRouter partitionServiceRouter,
            final MultiplexerManager multiplexerManager,
            final SerialisedObjectReplicationLogger replicationLogger,
            final SessionMetricCollectorPersistenceSerialiser serialiser,
            final SessionMetricCollectorFileStore fileStore) {
        // The same file store instance goes to both the matcher and the base class, so both work
        // against one persisted collection.
        this(
                partitionServiceRouter,
                multiplexerManager,
                replicationLogger,
                serialiser,
                fileStore,
                new SessionMetricCollectorMatcherImpl(
                        serverSessionMetrics,
                        notifiers,
                        sessionIndex,
                        metricRegistry,
                        management,
                        fileStore));
    }

    /**
     * Package-private constructor that accepts any matcher, so the matcher can be supplied
     * directly instead of built from server services.
     */
    ReplicationSessionMetricCollectorServicesImpl(
            final Partition0ServiceRouter partition0ServiceRouter,
            final MultiplexerManager multiplexerManager,
            final SerialisedObjectReplicationLogger replicationLogger,
            final SessionMetricCollectorPersistenceSerialiser serialiser,
            final SessionMetricCollectorFileStore fileStore,
            final SessionMetricCollectorMatcher matcher) {
        // The fixed put and remove service identifiers and the SESSION_METRIC_COLLECTOR key type
        // tie this instance to session collectors. The last argument is the ErrorReportList
        // SUCCESS value, matching this class's put-result type.
        super(
                matcher,
                fileStore,
                serialiser,
                partition0ServiceRouter,
                multiplexerManager,
                replicationLogger,
                CommonServices.PUT_SESSION_METRIC_COLLECTOR,
                CommonServices.REMOVE_SESSION_METRIC_COLLECTOR,
                SerialisedKey.Type.SESSION_METRIC_COLLECTOR,
                ErrorReportList.SUCCESS);
    }

    @Override
    public boolean hasCollector(String name) {
        // Answered by the base class's delegate object, not by any state held here.
        return getDelegate().hasCollector(name);
    }

    @Override
    protected CompletableFuture<ErrorReportList> handleParseError(
            final ParseResult<Query<SessionProperties>, ErrorReportList>
                parseResult) {
        // A bad session filter yields a future that completes successfully with the parser's error
        // list. MetricCollectorsMXBeanImpl then sees a result other than SUCCESS and throws
        // IllegalArgumentException.
        return CompletableFuture.completedFuture(parseResult.getError());
    }
}
