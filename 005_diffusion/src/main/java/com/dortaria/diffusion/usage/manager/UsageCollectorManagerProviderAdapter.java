/*
 * Builds the collector-side usage manager from server configuration, licence, metrics registry and
 * a collector file system. provide reads the server start time, checks its inputs and takes the
 * background pool. provideInternal resolves an instance identifier from the server name and lowest
 * connector port, and records the identifier and start time on the file system. It then builds two
 * storage chains on that one file system: one for this server's own snapshots and one for
 * snapshots collected from others. The manager is returned unstarted; startUp and shutdown are
 * driven separately, for example by UsageManagerStarter.
 */
package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.time.ServerStopwatch;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.config.UsageCollectorConfig;
import com.dortaria.diffusion.usage.persistence.UsageCollectorFileSystem;
import com.dortaria.diffusion.usage.repository.CollectedUsageSnapshotRepository;
import com.dortaria.diffusion.usage.repository.CollectedUsageSnapshotRepositoryImpl;
import com.dortaria.diffusion.usage.repository.UsageSnapshotRepository;
import com.dortaria.diffusion.usage.repository.UsageSnapshotRepositoryImpl;
import com.dortaria.diffusion.usage.service.CollectedUsageSnapshotService;
import com.dortaria.diffusion.usage.service.CollectedUsageSnapshotServiceImpl;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.service.UsageSnapshotServiceImpl;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshotCreator;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshotCreatorImpl;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotCreator;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import io.prometheus.client.CollectorRegistry;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link UsageCollectorManager} instance creation/provision logic.
 */
@Immutable
public final class UsageCollectorManagerProviderAdapter
    extends AbstractUsageManagerProviderAdapter {

  private static final Logger LOG = LoggerFactory
      .getLogger(UsageCollectorManagerProviderAdapter.class);

  /**
   * Logged at debug level and handed to the manager as its periodic configuration, so its interval
   * and unit set when periodic snapshots are taken.
   */
  private final UsageCollectorConfig usageCollectorConfig;

  /**
   * Constructor.
   *
   * @param usageCollectorConfig Configuration for collector
   */
  public UsageCollectorManagerProviderAdapter(final UsageCollectorConfig usageCollectorConfig) {
    super(UsageType.USAGE_COLLECTOR);
    this.usageCollectorConfig = Objects.requireNonNull(usageCollectorConfig);
  }

  /**
   * Create a collector specific usage manager.
   *
   * @param commonThreadPools For usage manager
   * @param serverConfig For server name and connector information
   * @param licence For licence identification
   * @param registry For snapshot sample metrics
   * @param usageCollectorFileSystem For usage snapshot persistence
   * @param serverStopwatch For timing operations, particularly start times
   * @return Manager instance
   */
  public UsageCollectorManager provide(
      final CommonThreadPools commonThreadPools,
      final ServerConfig serverConfig,
      final LicenceQuery licence,
      final CollectorRegistry registry,
      final UsageCollectorFileSystem usageCollectorFileSystem,
      final ServerStopwatch serverStopwatch) {
    // serverStopwatch is used before any null check, so a null stopwatch fails here with
    // NullPointerException rather than through requireNonNull.
    final long instanceStartTime = serverStopwatch.startTimeMillis();
    // Checked first because both the server name and the connectors are read from it below.
    Objects.requireNonNull(serverConfig);
    // The background thread pool from the common pools becomes the executor that runs start-up and
    // periodic saves.
    return provideInternal(
        Objects.requireNonNull(commonThreadPools).getBackgroundThreadPool(),
        serverConfig.getServerName(),
        serverConfig.getConnectors(),
        Objects.requireNonNull(licence),
        Objects.requireNonNull(registry),
        instanceStartTime,
        Objects.requireNonNull(usageCollectorFileSystem));
  }

  private UsageCollectorManager provideInternal(
      final ScheduledExecutorService scheduledExecutorService,
      final String serverName,
      final List<ConnectorConfig> connectors,
      final LicenceQuery licence,
      final CollectorRegistry registry,
      final long instanceStartTime,
      final UsageCollectorFileSystem usageCollectorFileSystem) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Usage collector configuration: {}", usageCollectorConfig);
    }
    // The identifier combines the server name with the lowest connector port, both worked out by
    // resolvers from the base adapter. The same value goes to the file system, the snapshot
    // creator and the collected-snapshot creator.
    final String instanceIdentifier =
        getUsageInstanceIdentifierResolver().apply(
            serverName,
            getLowestConnectorPortResolver().apply(connectors));
    // The file system gets the identifier and start time before either repository that uses it is
    // created.
    usageCollectorFileSystem.setInstanceIdentifier(instanceIdentifier);
    usageCollectorFileSystem.setInstanceStartTime(instanceStartTime);
    // Uses the collector's own start-up and periodic mapping files; the alias map is the common
    // one loaded by the base adapter.
    final UsageSnapshotCreator usageSnapshotCreator = createUsageSnapshotCreator(
        registry,
        instanceIdentifier,
        instanceStartTime,
        serverName,
        licence,
        "/usage/collector/usage-collector-startup-sample-mapping.properties",
        "/usage/collector/usage-collector-periodic-sample-mapping.properties");
    final UsageSnapshotRepository usageSnapshotRepository =
        new UsageSnapshotRepositoryImpl(usageCollectorFileSystem);
    final UsageSnapshotService usageSnapshotService =
        new UsageSnapshotServiceImpl(usageSnapshotRepository);
    final CollectedUsageSnapshotCreator collectedUsageSnapshotCreator =
        new CollectedUsageSnapshotCreatorImpl(
            instanceIdentifier,
            instanceStartTime,
            licence,
            serverName);
    // Collected snapshots are stored through a separate repository over the same file system as
    // this server's own snapshots.
    final CollectedUsageSnapshotRepository collectedUsageSnapshotRepository =
        new CollectedUsageSnapshotRepositoryImpl(usageCollectorFileSystem);
    final CollectedUsageSnapshotService collectedUsageSnapshotService =
        new CollectedUsageSnapshotServiceImpl(collectedUsageSnapshotRepository);
    // usageCollectorConfig fills the UsagePeriodicConfig parameter, supplying the periodic
    // interval and unit.
    return new UsageCollectorManagerImpl(
        scheduledExecutorService,
        usageSnapshotCreator,
        usageSnapshotService,
        collectedUsageSnapshotCreator,
        collectedUsageSnapshotService,
        usageCollectorConfig);
  }
}
