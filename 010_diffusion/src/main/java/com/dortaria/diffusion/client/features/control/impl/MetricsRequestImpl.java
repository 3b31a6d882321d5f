package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Metrics.MetricsRequest}, bound to the service
 * that answers it.
 */
@Immutable
final class MetricsRequestImpl implements Metrics.MetricsRequest {

    private final ServiceReference<SerializableMetricsRequest, MetricsResultImpl> theService;

    private MetricsRequestImpl(ServiceReference<SerializableMetricsRequest, MetricsResultImpl> service) {
        theService = service;
    }

    /**
     * @param service the service that answers the request
     * @return a new request for the metrics of the server
     */
    static Metrics.MetricsRequest create(
        ServiceReference<SerializableMetricsRequest, MetricsResultImpl> service) {
        return new MetricsRequestImpl(service);
    }

    @Override
    public String toString() {
        return "MetricsRequest[" + theService + "]";
    }
}
