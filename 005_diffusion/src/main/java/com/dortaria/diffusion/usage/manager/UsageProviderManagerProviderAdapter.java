/*
 * Builds the provider-side usage manager. It follows the same steps as the collector adapter for
 * start time, instance identifier and snapshot creator. Instead of a local file system, it stores
 * snapshots through a remote repository over the given usage provider link, and it builds no
 * collected-snapshot parts. The manager is returned unstarted.
 */
package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.time.ServerStopwatch;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.diffusion.usage.provider.UsageProviderLink;
import com.dortaria.diffusion.usage.provider.UsageSnapshotRepositoryRemoteImpl;
import com.dortaria.diffusion.usage.repository.UsageSnapshotRepository;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.service.UsageSnapshotServiceImpl;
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
 * {@link UsageProviderManager} instance creation/provision logic.
 */
@Immutable
public final class UsageProviderManagerProviderAdapter
    extends AbstractUsageManagerProviderAdapter {

  private static final Logger LOG = LoggerFactory
      .getLogger(UsageProviderManagerProviderAdapter.class);

  /**
   * Logged at debug level and supplied to the manager as its periodic configuration.
   */
  private final UsageProviderConfig usageProviderConfig;

  /**
   * Constructor.
   *
   * @param usageProviderConfig Configuration for provider
   */
  public UsageProviderManagerProviderAdapter(final UsageProviderConfig usageProviderConfig) {
    super(UsageType.USAGE_PROVIDER);
    this.usageProviderConfig = Objects.requireNonNull(usageProviderConfig);
  }

  /**
   * Create a provider specific usage manager.
   *
   * @param commonThreadPools For usage manager
   * @param serverConfig For server name and connector information
   * @param licence For licence identification
   * @param registry For snapshot sample metrics
   * @param usageProviderLink For usage snapshot persistence
   * @param serverStopwatch For timing operations, particularly start times
   * @return Manager instance
   */
  public UsageProviderManager provide(
      final CommonThreadPools commonThreadPools,
      final ServerConfig serverConfig,
      final LicenceQuery licence,
      final CollectorRegistry registry,
      final UsageProviderLink usageProviderLink,
      final ServerStopwatch serverStopwatch) {
    // Read before the null checks, so a null stopwatch fails here with NullPointerException.
    final long instanceStartTime = serverStopwatch.startTimeMillis();
    Objects.requireNonNull(serverConfig);
    // Each remaining argument is null-checked as it is passed on, and the background pool becomes
    // the executor for the manager's start-up and periodic saves.
    return provideInternal(
        Objects.requireNonNull(commonThreadPools).getBackgroundThreadPool(),
        serverConfig.getServerName(),
        serverConfig.getConnectors(),
        Objects.requireNonNull(licence),
        Objects.requireNonNull(registry),
        instanceStartTime,
        Objects.requireNonNull(usageProviderLink));
  }

  private UsageProviderManager provideInternal(
      final ScheduledExecutorService scheduledExecutorService,
      final String serverName,
      final List<ConnectorConfig> connectors,
      final LicenceQuery licence,
      final CollectorRegistry registry,
      final long instanceStartTime,
      final UsageProviderLink usageProviderLink) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Usage provider configuration: {}", usageProviderConfig);
    }
    // Resolved from the server name and lowest connector port; unlike the collector path, only the
    // snapshot creator receives it.
    final String instanceIdentifier =
        getUsageInstanceIdentifierResolver().apply(
            serverName,
            getLowestConnectorPortResolver().apply(connectors));
    // Provider-specific mapping files; the alias map is the common one from the base adapter.
    final UsageSnapshotCreator usageSnapshotCreator = createUsageSnapshotCreator(
        registry,
        instanceIdentifier,
        instanceStartTime,
        serverName,
        licence,
        "/usage/provider/usage-provider-startup-sample-mapping.properties",
        "/usage/provider/usage-provider-periodic-sample-mapping.properties");
    // Every snapshot this manager saves goes through the link, so start-up, periodic and shutdown
    // saves all depend on it.
    final UsageSnapshotRepository usageSnapshotRepository =
        new UsageSnapshotRepositoryRemoteImpl(usageProviderLink);
    final UsageSnapshotService usageSnapshotService =
        new UsageSnapshotServiceImpl(usageSnapshotRepository);
    // No collected-snapshot service is built, so this manager only saves its own snapshots.
    return new UsageProviderManagerImpl(
        scheduledExecutorService,
        usageSnapshotCreator,
        usageSnapshotService,
        usageProviderConfig);
  }
}
