/*
 * Registers a collector's long metrics and MBeans, or removes them, under a measured entity name
 * built from the entity class. Collector registrations add a "collector" dimension and the
 * group-by dimensions to the base name. Server-wide registrations use the bare base name. In each
 * case the name and the subclass's metricsMap() go to the registry first, and then the subclass's
 * MBean hook is called with the same group-by lists.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Superclass for metrics implementations.
 */
@ThreadSafe
abstract class AbstractMetricsImpl {
  private final MeasuredEntityName baseName;
  private final String collectorName;
  
  /**
   * The base name is built once per instance; the collector name is kept apart because only
   * collector registrations add it as a dimension, while server metrics use the base name as it
   * is.
   */
  AbstractMetricsImpl(String entityClass, String collectorName) {
    this.collectorName = collectorName;
    this.baseName = MeasuredEntityName.createMeasuredEntityName(entityClass);
  }
  
  public final String getCollectorName() {
    return collectorName;
  }
  
  /**
   * The entity name is the base name plus collector=collectorName, followed by the dimensions
   * built from groupByKeys paired with groupByValues, so two collectors with the same entity class
   * still get distinct names.
   */
  public final void registerMetricCollector(
      DiffusionMetricRegistry registry,
      ManagementService management,
      DiffusionMetricRegistry.RegistrationOptions registrationOptions,
      List<String> groupByKeys,
      List<String> groupByValues) {
    // Register with DiffusionMetricRegistry
    MeasuredEntityName measuredEntityName =
        baseName
            .dimension("collector", collectorName)
            .dimension(groupByKeys, groupByValues);
    register(registry, measuredEntityName, registrationOptions);
    // Register MBeans
    registerMBean(management, groupByKeys, groupByValues);
  }

  public final void registerServerMetrics(
      DiffusionMetricRegistry registry,
      ManagementService management) {
    // Register with DiffusionMetricRegistry
    MeasuredEntityName measuredEntityName = baseName;
    // Server metrics carry no collector or group-by dimensions, always use the default
    // registration options, and give the MBean hook empty group-by lists.
    register(registry, measuredEntityName,
        DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS);
    // Register MBeans
    registerMBean(management, Collections.emptyList(), Collections.emptyList());
  }

  /**
   * The name is rebuilt exactly as in registerMetricCollector, so the same group-by keys and
   * values used at registration must be passed here; different lists build a different name.
   */
  public final void unregisterMetricCollector(
      DiffusionMetricRegistry registry,
      ManagementService management,
      List<String> groupByKeys,
      List<String> groupByValues) {
    // Unregister with DiffusionMetricRegistry
    MeasuredEntityName measuredEntityName =
        baseName
            .dimension("collector", collectorName)
            .dimension(groupByKeys, groupByValues);
    unregister(registry, measuredEntityName);
    // Unregister MBeans
    unregisterMBean(management, groupByKeys, groupByValues);
  }
  
  public final void unregisterServerMetrics(
      DiffusionMetricRegistry registry,
      ManagementService management) {
    // Unregister with DiffusionMetricRegistry
    MeasuredEntityName measuredEntityName = baseName;
    unregister(registry, measuredEntityName);
    // Unregister MBeans
    unregisterMBean(management, Collections.emptyList(), Collections.emptyList());
  }
  
  private void register(
      DiffusionMetricRegistry registry,
      MeasuredEntityName name,
      DiffusionMetricRegistry.RegistrationOptions registrationOptions) {
    registry.addLongMetrics(
        name,
        metricsMap(),
        registrationOptions);
  }
  
  private void unregister(
      DiffusionMetricRegistry registry,
      MeasuredEntityName name) {
    registry.removeLongMetrics(
        name,
        metricsMap());
  }
  
  /**
   * Called for both registration and removal, so the registry sees this map on each call.
   */
  protected abstract Map<String, LongMetric> metricsMap();
  
  protected abstract void registerMBean(
      ManagementService management,
      List<String> groupByKeys,
      List<String> groupByValues);
  
  protected abstract void unregisterMBean(
      ManagementService management,
      List<String> groupByKeys,
      List<String> groupByValues);
}
