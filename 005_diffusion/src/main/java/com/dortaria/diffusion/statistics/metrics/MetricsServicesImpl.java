package com.dortaria.diffusion.statistics.metrics;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * The metrics services implementation.
 */
@ThreadSafe
public class MetricsServicesImpl implements MetricsServices {

    private final String localServerName;
    private final MeasuredEntityClassMetricsCollator delegate;

    /**
     * Constructor.
     *
     * @param serverConfig The server configuration.
     * @param delegate     The delegate.
     */
    public MetricsServicesImpl(
        ServerConfig serverConfig,
        MeasuredEntityClassMetricsCollator delegate) {

        this.localServerName = serverConfig.getServerName();
        this.delegate = delegate;
    }

    @Override
    public CompletableFuture<MeasuredEntityClassMetrics> fetchMetrics(
        Object session,
        MeasuredEntityClassMetricsRequest request) {

        // A null server name means this server. Any other name that differs from the configured
        // one fails with CLUSTER_ROUTING, because only local metrics are served here.
        if (request.getServerName() == null || request.getServerName().equals(localServerName)) {
            return getLocalMetrics(request.getMetricsClass());
        } else {
            final CompletableFuture<MeasuredEntityClassMetrics> f = new CompletableFuture<>();
            // The failure goes into the future rather than being thrown, so callers handle both
            // outcomes in one completion handler.
            f.completeExceptionally(new ErrorReasonException(ErrorReason.CLUSTER_ROUTING));
            return f;
        }
    }

    /**
     * Fetch the local metrics for the specified entity class name.
     *
     * @param entityClassName The entity class name.
     * @return A future which resolves to the metrics for the specified entity class name.
     */
    protected CompletableFuture<MeasuredEntityClassMetrics> getLocalMetrics(String entityClassName) {
        // Metrics are collated on the calling thread, so the returned future is already complete.
        return CompletableFuture.completedFuture(delegate.getAllMetrics(entityClassName));
    }

    /**
     * @return the local server name.
     */
    protected String getLocalServerName() {
        return localServerName;
    }

}
