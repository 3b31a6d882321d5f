/*
 * Holds the helpers shared by the collector and provider factories and builds the snapshot creator
 * that both of them use. The constructor creates an instance identifier resolver bound to the
 * usage type, a properties-file mapper and a lowest-connector-port resolver. It also reads a
 * common sample-name alias map once. createUsageSnapshotCreator reads two more mapping files and
 * turns each value into a SampleMapper. It combines them with the metrics registry and the aliases
 * in a SampleSnapshotCreatorImpl, wrapped by a UsageSnapshotCreatorImpl.
 */
package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.identifier.HostDetailsSupplierImpl;
import com.dortaria.diffusion.usage.identifier.LowestConnectorPortResolver;
import com.dortaria.diffusion.usage.identifier.LowestConnectorPortResolverImpl;
import com.dortaria.diffusion.usage.identifier.UsageInstanceIdentifierResolver;
import com.dortaria.diffusion.usage.identifier.UsageInstanceIdentifierResolverImpl;
import com.dortaria.diffusion.usage.properties.PropertiesFileToMapMapper;
import com.dortaria.diffusion.usage.properties.PropertiesFileToMapMapperImpl;
import com.dortaria.diffusion.usage.snapshot.SampleMapper;
import com.dortaria.diffusion.usage.snapshot.SampleMapperType;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotCreator;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotCreatorImpl;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotCreatorImpl;
import org.picocontainer.injectors.ProviderAdapter;

import io.prometheus.client.CollectorRegistry;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Usage manager instance creation/provision logic for sub-classes.
 */
/* package */ abstract class AbstractUsageManagerProviderAdapter extends ProviderAdapter {

  private final UsageType usageType;
  private final UsageInstanceIdentifierResolver usageInstanceIdentifierResolver;
  private final PropertiesFileToMapMapper propertiesFileToMapMapper;
  private final LowestConnectorPortResolver lowestConnectorPortResolver;
  private final Map<String, String> sampleNameAliasMappings;

  protected AbstractUsageManagerProviderAdapter(final UsageType usageType) {
    this.usageType = Objects.requireNonNull(usageType);
    usageInstanceIdentifierResolver = new UsageInstanceIdentifierResolverImpl(
        usageType,
        new HostDetailsSupplierImpl());
    propertiesFileToMapMapper = new PropertiesFileToMapMapperImpl();
    lowestConnectorPortResolver = new LowestConnectorPortResolverImpl();
    // Read once per adapter; the same map instance goes to every snapshot creator this adapter
    // builds.
    sampleNameAliasMappings = propertiesFileToMapMapper.apply(
        "/usage/common/usage-sample-name-alias-mapping.properties");
  }

  protected UsageSnapshotCreatorImpl createUsageSnapshotCreator(
      final CollectorRegistry registry,
      final String instanceIdentifier,
      final long instanceStartTime,
      final String serverName,
      final LicenceQuery licence,
      final String startupSampleMappingsFilename,
      final String periodicAndShutdownSampleMappingsFilename) {
    // Each call rereads both files, so every creator gets its own newly built mapper maps.
    final Map<String, SampleMapper<?>> startupSampleNameToMapperMappings =
        propertiesToSampleMapperMappings(startupSampleMappingsFilename);
    final Map<String, SampleMapper<?>> periodicAndShutdownSampleNameToMapperMappings =
        propertiesToSampleMapperMappings(periodicAndShutdownSampleMappingsFilename);
    final SampleSnapshotCreator sampleSnapshotCreator =
        new SampleSnapshotCreatorImpl(
        registry,
        sampleNameAliasMappings,
        startupSampleNameToMapperMappings,
        periodicAndShutdownSampleNameToMapperMappings);
    // The constructor takes licence before serverName, the reverse of this method's parameter
    // order.
    return new UsageSnapshotCreatorImpl(
        usageType,
        instanceIdentifier,
        instanceStartTime,
        licence,
        serverName,
        sampleSnapshotCreator
    );
  }

  protected UsageInstanceIdentifierResolver getUsageInstanceIdentifierResolver() {
    return usageInstanceIdentifierResolver;
  }

  protected PropertiesFileToMapMapper getPropertiesFileToMapMapper() {
    return propertiesFileToMapMapper;
  }

  protected LowestConnectorPortResolver getLowestConnectorPortResolver() {
    return lowestConnectorPortResolver;
  }

  Map<String, SampleMapper<?>> propertiesToSampleMapperMappings(final String propertiesFilename) {
    // Keys are kept as sample names, and each value is passed to SampleMapperType.valueOfOrDefault
    // to choose a mapper. Because the entries come from a map, toMap cannot meet a duplicate key
    // here.
    return propertiesFileToMapMapper.apply(propertiesFilename).entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey,
            AbstractUsageManagerProviderAdapter::getSampleMapper));
  }

  /**
   * Package-visible accessor returning the same alias map that is passed to every snapshot
   * creator.
   */
  Map<String, String> getSampleNameAliasMappings() {
    return sampleNameAliasMappings;
  }

  @SuppressWarnings("unchecked")
  private static SampleMapper<?> getSampleMapper(final Map.Entry<String, String> entry) {
    return SampleMapperType.valueOfOrDefault(entry.getValue()).getSampleMapper();
  }
}
