package com.dortaria.diffusion.service;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.Metrics.MetricSample;
import com.dortaria.diffusion.client.features.control.Metrics.MetricSampleCollection;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.routing.SessionDescriptionImpl;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwner;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertModel;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.statistics.MetricSampleCollectionList;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.picocontainer.Startable;
import org.slf4j.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Checks the metric alerts against the server's metric samples once a second. For each sample of
 * an alert's metric that matches its where condition, the alert topic (the alert's time series
 * specification) is added at the alert's path, as the alert's principal, and the sample is appended
 * to it as a JSON object of the sample's dimensions and its {@code value}; the JSON pointers of the
 * path read that object. An alert with a disable until clause then stays silent for the sample's
 * key until a sample of that key matches the clause. On a cluster member, an alert topic at a
 * replicated path whose partition another member owns is added and appended by that owner, as a
 * session's add and append are.
 */
@ThreadSafe
public final class MetricAlertEvaluator implements Startable {

    private static final Logger LOG = I18nLogger.getLogger(MetricAlertEvaluator.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long PERIOD_MILLIS = 1000;

    private final MetricAlertServicesImpl theAlerts;
    private final PrometheusMetricsServices theMetrics;
    private final TopicServices theTopics;
    private final DataTypes theDataTypes;
    private final ScheduledExecutorService theExecutor;
    private final DispatchToPartitionOwner theOwners;
    private final TopicPartitioning thePartitioning;

    /**
     * The keys for which each alert is disabled.
     */
    @GuardedBy("this")
    private final Map<MetricAlertModel, Set<Object>> theDisabledKeys = new HashMap<>();

    @GuardedBy("this")
    private ScheduledFuture<?> theTask;

    /**
     * Constructor.
     *
     * @param alerts the metric alerts
     * @param metrics the server's metric samples
     * @param topics the topic services the alert topics are added and appended with
     * @param dataTypes the data types
     * @param threadPools the thread pools
     */
    public MetricAlertEvaluator(
        MetricAlertServicesImpl alerts,
        PrometheusMetricsServices metrics,
        TopicServices topics,
        DataTypes dataTypes,
        CommonThreadPools threadPools) {
        this(alerts, metrics, topics, dataTypes, threadPools, null, null);
    }

    /**
     * Constructor of a cluster member.
     *
     * @param alerts the metric alerts
     * @param metrics the server's metric samples
     * @param topics the topic services the alert topics are added and appended with
     * @param dataTypes the data types
     * @param threadPools the thread pools
     * @param owners routes the writes of a replicated alert topic to the owner of its partition
     * @param partitioning the partitions of the paths
     */
    public MetricAlertEvaluator(
        MetricAlertServicesImpl alerts,
        PrometheusMetricsServices metrics,
        TopicServices topics,
        DataTypes dataTypes,
        CommonThreadPools threadPools,
        DispatchToPartitionOwner owners,
        TopicPartitioning partitioning) {
        theAlerts = alerts;
        theMetrics = metrics;
        theTopics = topics;
        theDataTypes = dataTypes;
        theExecutor = threadPools.getBackgroundThreadPool();
        theOwners = owners;
        thePartitioning = partitioning;
    }

    @Override
    public synchronized void start() {
        theTask = theExecutor.scheduleAtFixedRate(this::evaluate, PERIOD_MILLIS, PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        if (theTask != null) {
            theTask.cancel(false);
        }
    }

    /**
     * Checks every alert against the current samples of its metric.
     */
    synchronized void evaluate() {
        final List<MetricAlertModel> alerts = theAlerts.getAlertModels();
        theDisabledKeys.keySet().retainAll(alerts);
        for (MetricAlertModel alert : alerts) {
            try {
                // This member's samples; those of a server other than the one the alert names are skipped
                final Map<String, MetricSampleCollectionList> samplesByServer = theMetrics.fetchMetrics(
                    new SerializableMetricsRequest(
                        Collections.singleton(alert.getMetricName()),
                        null,
                        null,
                        SerializableMetricsRequest.RequestType.CURRENT_SERVER))
                    .get().samplesByServer();
                for (Map.Entry<String, MetricSampleCollectionList> server : samplesByServer.entrySet()) {
                    if (alert.getServerName() == null || alert.getServerName().equals(server.getKey())) {
                        for (MetricSampleCollection collection : server.getValue()) {
                            for (MetricSample sample : collection.getSamples()) {
                                try {
                                    evaluate(alert, sample);
                                }
                                catch (Exception e) {
                                    // Such as a sample without the value a JSON pointer of the path reads
                                    LOG.warn("Metric alert {} could not be evaluated", alert.getAlert().getName(), e);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                LOG.warn("Metric alert {} could not be evaluated", alert.getAlert().getName(), e);
            }
        }
    }

    @GuardedBy("this")
    private void evaluate(MetricAlertModel alert, MetricSample sample) throws Exception {
        final Set<Object> disabled = theDisabledKeys.computeIfAbsent(alert, a -> new HashSet<>());
        final Object key = alert.createKey(sample);
        if (disabled.contains(key)) {
            if (alert.matchesDisableUntilCondition(sample)) {
                disabled.remove(key);
            }
            return;
        }
        if (!alert.matchesWhereCondition(sample)) {
            return;
        }
        if (alert.hasDisablementClause()) {
            disabled.add(key);
        }

        final Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < sample.getLabelNames().size(); i++) {
            fields.put(sample.getLabelNames().get(i), sample.getLabelValues().get(i));
        }
        fields.put("value", sample.getValue());
        final IBytes value = IBytes.toIBytes(theDataTypes.json().fromJsonString(MAPPER.writeValueAsString(fields)));
        final String path = alert.getPathWithValue(value);
        write(alert.getPrincipal(), path, alert.getSpecification(), value)
            .exceptionallyCompose(e -> routeToOwner(e, alert, path, value))
            .whenComplete((metadata, e) -> {
                if (e != null) {
                    LOG.warn("Metric alert {} could not write topic {}: {}",
                        alert.getAlert().getName(), path, e.getMessage());
                }
            });
    }

    /**
     * Adds the alert topic on this server, as the alert's principal, and appends the value to it.
     *
     * @param principal the alert's principal
     * @param path the path of the alert topic
     * @param specification the specification of the alert topic
     * @param value the JSON value of the sample
     * @return completes when the value is appended
     */
    public CompletionStage<TimeSeries.EventMetadata> write(
        AuthenticatedPrincipal principal, String path, TopicSpecification specification, IBytes value) {
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(principal)) {
            return theTopics.addTopicAsync(path, OperationType.APPLICATION, specification)
                .thenCompose(added -> theTopics.append(
                    (TimeSeriesTopic) added.getFirst(), principal.getPrincipal(), theDataTypes.json(), value));
        }
    }

    /**
     * Has the owner of the alert topic's partition write the sample, as the alert's principal,
     * when this member could not because it does not own the partition.
     */
    private CompletionStage<TimeSeries.EventMetadata> routeToOwner(
        Throwable e, MetricAlertModel alert, String path, IBytes value) {
        final Throwable cause = e instanceof CompletionException ? e.getCause() : e;
        if (theOwners == null || !(cause instanceof ClusterRepartitionException)) {
            return CompletableFuture.failedFuture(e);
        }
        final SessionDescription session = new SessionDescriptionImpl(alert.getPrincipal().getPrincipal(),
            alert.getPrincipal().getAssignedRoles(), InternalConnectionType.JAVA_CLIENT,
            ProtocolVersion.CURRENT_VERSION, new SessionIdImpl(0, 0));
        return theOwners.routeToPartitionOwner(session, ServerServices.METRIC_ALERT_APPEND,
            new AddAndSetTopicRequest(path, alert.getSpecification(), value, Unconstrained.get()),
            thePartitioning.pathToPartitionId(path)).thenApply(appended -> null);
    }
}
