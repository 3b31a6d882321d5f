package com.dortaria.diffusion.service;

import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;

/**
 * {@link SerialisedObjectFileStore} for {@link InternalMetricAlert} files.
 *
 */
public interface MetricAlertFileStore extends SerialisedObjectFileStore<InternalMetricAlert> {
}
