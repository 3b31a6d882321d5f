/*
 * Keeps the parsed metric alerts by name, in a TreeMap guarded by this object's lock, and keeps
 * the file store in step with them. start parses every stored alert back into the map.
 * setMetricAlert stores an alert only if it parses. replaceLocal and removeLocal apply an alert,
 * or its removal, to both the map and the store. getAlertModels hands the evaluator a copy, so it
 * never iterates the live map.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.MetricAlertImpl;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertModel;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertParser;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.picocontainer.Startable;
import org.slf4j.Logger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The metric alerts of this server, restored from the file store and parsed into their models.
 */
@ThreadSafe
public final class MetricAlertServicesImpl
    implements MetricAlertServices, ReplaceableReplicableServices<InternalMetricAlert>, Startable {

    private static final Logger LOG = I18nLogger.getLogger(MetricAlertServicesImpl.class);

    /**
     * In each method that changes alerts, the store is written after the map.
     */
    private final MetricAlertFileStore fileStore;

    @GuardedBy("this")
    private final MetricAlertParser parser;

    /**
     * The parsed alerts by name, in name order.
     */
    @GuardedBy("this")
    private final Map<String, MetricAlertModel> alerts = new TreeMap<>();

    /**
     * Constructor.
     *
     * @param fileStore the file store of the alerts
     * @param topicServices the topic services the parser checks topic specifications with
     */
    public MetricAlertServicesImpl(MetricAlertFileStore fileStore, TopicViewTopicServices topicServices) {
        this.fileStore = fileStore;
        this.parser = new MetricAlertParser(topicServices);
    }

    @Override
    public synchronized void start() {
        fileStore.restore(this::restore);
    }

    @Override
    public void stop() {
    }

    @GuardedBy("this")
    private void restore(InternalMetricAlert alert) {
        try {
            // put replaces any model of the same name. An alert that does not parse is only
            // logged, and nothing of that name is added.
            alerts.put(alert.getName(), parser.parse(alert));
        }
        catch (ParserException ex) {
            // An alert that no longer parses is left out rather than stopping the start
            LOG.warn("Metric alert {} is not valid: {}", alert.getName(), ex.getMessage());
        }
    }

    /**
     * @return the parsed alerts, for the evaluator
     */
    synchronized List<MetricAlertModel> getAlertModels() {
        // The copy lets the evaluator loop over the alerts after the lock is released, without a
        // concurrent change breaking the iteration. The copy is in name order.
        return new ArrayList<>(alerts.values());
    }

    @Override
    public synchronized CompletableFuture<ListMetricAlertsResult> listMetricAlerts() {
        return CompletableFuture.completedFuture(new ListMetricAlertsResult(
            alerts.values().stream().map(MetricAlertModel::getAlert).collect(Collectors.toList())));
    }

    @Override
    public synchronized CompletableFuture<SetMetricAlertResult> setMetricAlert(
        AuthenticatedPrincipal principal, String name, String specification) {
        // The alert keeps its own principal, built from the caller's name and assigned roles.
        final InternalMetricAlert alert = new MetricAlertImpl(name, specification,
            new AuthenticatedPrincipalImpl(principal.getPrincipal(), principal.getAssignedRoles()));
        try {
            // If parse throws, put never runs. The earlier alert of that name stays, and the store
            // is not touched.
            alerts.put(name, parser.parse(alert));
        }
        catch (ParserException ex) {
            // Specification errors come back as a completed result, not as a failed future.
            return CompletableFuture.completedFuture(new SetMetricAlertResult(ex.getErrors()));
        }
        fileStore.add(alert);
        return CompletableFuture.completedFuture(new SetMetricAlertResult(Collections.emptyList()));
    }

    @Override
    public synchronized CompletableFuture<Void> removeMetricAlert(SessionDescription session, String name) {
        // The session is not used.
        removeLocal(name);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public synchronized void replaceLocal(InternalMetricAlert alert) {
        // Removing first means a replacement that fails to parse in restore leaves no old model of
        // that name behind.
        alerts.remove(alert.getName());
        restore(alert);
        // The alert is stored whether or not it parsed just above.
        fileStore.add(alert);
    }

    @Override
    public synchronized void removeLocal(String name) {
        alerts.remove(name);
        fileStore.remove(name);
    }
}
