package com.dortaria.diffusion.service;

import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertModel;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertParser;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;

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
public final class MetricAlertServicesImpl implements MetricAlertServices, Startable {

    private static final Logger LOG = I18nLogger.getLogger(MetricAlertServicesImpl.class);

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
            alerts.put(alert.getName(), parser.parse(alert));
        }
        catch (ParserException ex) {
            // An alert that no longer parses is left out rather than stopping the start
            LOG.warn("Metric alert {} is not valid: {}", alert.getName(), ex.getMessage());
        }
    }

    @Override
    public synchronized CompletableFuture<ListMetricAlertsResult> listMetricAlerts() {
        return CompletableFuture.completedFuture(new ListMetricAlertsResult(
            alerts.values().stream().map(MetricAlertModel::getAlert).collect(Collectors.toList())));
    }
}
