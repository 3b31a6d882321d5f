/*
 * Turns each metrics operation into a command sent through a service reference that the
 * constructor obtains once from the session's service locator. Every method returns a
 * CompletableFuture. List calls unwrap the collector or alert list from the reply wrapper. Calls
 * whose reply is Void are mapped through identity so they fit the wildcard return type. The
 * session collector put and the alert set instead inspect the error reports in the reply and fail
 * the future when there are any. Metric queries from metricsRequest all share the single
 * getMetrics reference, and the instance holds no state beyond these final references.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.InvalidFilterException;
import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Metrics}.
 */
@Immutable
public final class MetricsImpl extends AbstractFeature implements InternalMetrics {

    /**
     * List Session Metric Collector Definitions service.
     */
    private final ServiceReference<Void, SessionMetricCollectorList> listSessionMetricCollectors;

    /**
     * Put Session Metric Collector service.
     */
    private final ServiceReference<
        Metrics.SessionMetricCollector, ErrorReportList> putSessionMetricCollector;

    /**
     * Remove Session Metric Collector service.
     */
    private final ServiceReference<String, Void> removeSessionMetricCollector;

    /**
     * List Topic Metric Collectors.
     */
    private final ServiceReference<Void, TopicMetricCollectorList> listTopicMetricCollectors;

    /**
     * Put Topic Metric Collector service.
     */
    private final ServiceReference<
        Metrics.TopicMetricCollector, Void> putTopicMetricCollector;

    /**
     * Remove Topic Metric Collector service.
     */
    private final ServiceReference<String, Void> removeTopicMetricCollector;

    /**
     * Get Server Metrics service.
     */
    private final ServiceReference<Void, ServerMetrics> getServerMetrics;

    /**
     * Get Measured Entity Class Metrics service.
     */
    private final ServiceReference<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics;

    /**
     * Get Metrics service.
     */
    private final ServiceReference<SerializableMetricsRequest, MetricsResultImpl> getMetrics;

    /**
     * Proxy for the service to set metric alert.
     */
    private final ServiceReference<SetMetricAlertRequest, SetMetricAlertResult> setMetricAlert;

    /**
     * Proxy for the service to list metric alert.
     */
    private final ServiceReference<Void, ListMetricAlertsResult> listMetricAlert;

    /**
     * Proxy for the service to remove metric alert.
     */
    private final ServiceReference<String, Void> removeMetricAlert;

    /**
     * Constructor.
     *
     * @param session          the session to which this feature is attached
     * @param internalSession  the internal session
     */
    public MetricsImpl(Session session, InternalSession internalSession) {
        // The base feature is given both the public and the internal view of the session before
        // any service lookup happens.
        super(session, internalSession);

        // All twelve references below come from this one locator. Each is obtained here once and
        // then reused on every call, so no operation method looks up a service itself.
        final ServiceLocator services = internalSession.getServiceLocator();
        listSessionMetricCollectors = services
            .obtainService(CommonServices.LIST_SESSION_METRIC_COLLECTORS);
        putSessionMetricCollector = services
            .obtainService(CommonServices.PUT_SESSION_METRIC_COLLECTOR);
        removeSessionMetricCollector = services
            .obtainService(CommonServices.REMOVE_SESSION_METRIC_COLLECTOR);
        listTopicMetricCollectors = services
            .obtainService(CommonServices.LIST_TOPIC_METRIC_COLLECTORS);
        putTopicMetricCollector = services
            .obtainService(CommonServices.PUT_TOPIC_METRIC_COLLECTOR);
        removeTopicMetricCollector = services
            .obtainService(CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR);
        getServerMetrics = services
            .obtainService(CommonServices.GET_SERVER_METRICS);
        getMeasuredEntityClassMetrics = services
            .obtainService(CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS);
        getMetrics = services
            .obtainService(CommonServices.GET_METRICS);
        setMetricAlert = services
            .obtainService(CommonServices.SET_METRIC_ALERT);
        listMetricAlert = services
            .obtainService(CommonServices.LIST_METRIC_ALERTS);
        removeMetricAlert = services
            .obtainService(CommonServices.REMOVE_METRIC_ALERT);
    }

    @Override
    public CompletableFuture<List<Metrics.SessionMetricCollector>> listSessionMetricCollectors() {
        // This service takes no request body, so null fills the Void argument. The reply wrapper
        // is then reduced to its list of session collectors.
        return listSessionMetricCollectors
                .sendCommand(null)
                .thenApply(SessionMetricCollectorList::getCollectors);
    }

    @Override
    public CompletableFuture<?> putSessionMetricCollector(Metrics.SessionMetricCollector collector) {

        return
            putSessionMetricCollector
                .sendCommand(collector)
                .thenCompose(result -> {
                    // An empty error list means the collector was accepted, and the future
                    // completes with null.
                    if (result.getErrors().isEmpty()) {
                        return CompletableFuture.completedFuture(null);
                    }
                    // Any reports from the server are carried inside the exception. For example, a
                    // reply with two error reports yields a future that fails with an
                    // InvalidFilterException holding both of them.
                    final List<ErrorReport> errors = result.getErrors();
                    // thenCompose lets the failure be handed back as a future that is already
                    // completed exceptionally, so callers see InvalidFilterException as the cause
                    // of the failed stage.
                    final CompletableFuture<?> cf = new CompletableFuture<>();
                    cf.completeExceptionally(new InvalidFilterException(
                        "Session filter expression is invalid", errors));
                    return cf;
                });
    }

    @Override
    public CompletableFuture<?> removeSessionMetricCollector(String name) {

        // The identity mapping leaves the null result or the failure unchanged. It only adapts the
        // Void-typed stage to the wildcard return type.
        return
            removeSessionMetricCollector
                .sendCommand(name)
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<List<Metrics.TopicMetricCollector>> listTopicMetricCollectors() {
        return listTopicMetricCollectors
                .sendCommand(null)
                .thenApply(TopicMetricCollectorList::getCollectors);
    }

    @Override
    public CompletableFuture<?> putTopicMetricCollector(Metrics.TopicMetricCollector collector) {

        // The topic put reply is Void, so unlike the session collector put there are no error
        // reports to check. A failure can only come from the command itself.
        return
            putTopicMetricCollector
                .sendCommand(collector)
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<?> removeTopicMetricCollector(String name) {

        return
            removeTopicMetricCollector
                .sendCommand(name)
                .thenApply(Functions.identity());
    }

    @Override
    public Metrics.MetricsRequest metricsRequest() {
        // Each call builds a fresh request object bound to the shared getMetrics reference. The
        // caller then configures it and issues it.
        return MetricsRequestImpl.create(getMetrics);
    }

    @Override
    public CompletableFuture<ServerMetrics> getServerMetrics() {
        // The server metrics service needs no request body, and its future is returned without any
        // mapping.
        return getServerMetrics.sendCommand(null);
    }

    @Override
    public CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(
            String measuredEntityClassName) {
        // The one-argument request carries only the class name. The two-argument overload below
        // also names a server.
        MeasuredEntityClassMetricsRequest request = new MeasuredEntityClassMetricsRequest(measuredEntityClassName);
        return getMeasuredEntityClassMetrics.sendCommand(request);
    }

    @Override
    public CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(String measuredEntityClassName,
            String serverName) {
        // This overload uses the same service as the single-argument one, with the server name
        // added to the request.
        MeasuredEntityClassMetricsRequest request 
            = new MeasuredEntityClassMetricsRequest(measuredEntityClassName, serverName);
        return getMeasuredEntityClassMetrics.sendCommand(request);
    }

    @Override
    public CompletableFuture<?> setMetricAlert(String name, String specification) {
        // Checks run before anything is sent, so bad arguments throw from this call instead of
        // failing the future. For example, setMetricAlert("", spec) throws
        // IllegalArgumentException and no command is issued.
        Objects.requireNonNull(name, "name is null");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Name cannot be an empty string.");
        }
        Objects.requireNonNull(specification, "specification is null");

        return
            setMetricAlert
                .sendCommand(new SetMetricAlertRequest(name, specification))
                .thenCompose(result -> {
                    // As with session collectors, no error reports means success. Otherwise the
                    // future fails with a ScriptException holding the reports the server returned.
                    if (result.getErrors().isEmpty()) {
                        return CompletableFuture.completedFuture(null);
                    }
                    final List<ErrorReport> errors = result.getErrors();
                    final CompletableFuture<?> cf = new CompletableFuture<>();
                    cf.completeExceptionally(new ScriptException(
                        "Metric alert specification is invalid", errors));
                    return cf;
                });
    }

    @Override
    public CompletableFuture<List<MetricAlert>> listMetricAlerts() {
        // Null again fills the Void request, and the reply is unwrapped to its list of alerts.
        return listMetricAlert.sendCommand(null).thenApply(ListMetricAlertsResult::getAlerts);
    }

    @Override
    public CompletableFuture<?> removeMetricAlert(String name) {
        // The alert name is the whole request. The Void reply passes through identity so it fits
        // the wildcard return type.
        return removeMetricAlert.sendCommand(name).thenApply(Functions.identity());
    }
}
