package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.tuple.Pair;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation that creates {@link SampleSnapshot} instances based on the source {@link CollectorRegistry} and
 * {@link Map} configurations supplied at construction.<p>
 *
 * Thread-safe.<p>
 */
@ThreadSafe
public final class SampleSnapshotCreatorImpl implements SampleSnapshotCreator {

    private static final Logger LOG = LoggerFactory.getLogger(SampleSnapshotCreatorImpl.class);

    /**
     * Used only by periodic and shutdown snapshots; startup always uses 0.
     */
    private final AtomicInteger snapshotCounter = new AtomicInteger();
    /**
     * These three maps are private copies, filled once in the constructor and only read
     * afterwards. Later changes to the caller's maps have no effect.
     */
    private final Map<String, String> sampleNameAliasMappings = new HashMap<>();
    private final Map<String, SampleMapper<?>> startupSampleNameToMapperMappings = new HashMap<>();
    private final Map<String, SampleMapper<?>> periodicAndShutdownSampleNameToMapperMappings = new HashMap<>();
    private final CollectorRegistry registry;

    /**
     * Constructor.<p>
     *
     * Each {@link Map} instance:<p>
     *
     * <ul>
     *     <li>If empty, an {@link IllegalArgumentException} is thrown</li>
     *     <li>if null, a {@link NullPointerException} is thrown</li>
     * </ul>
     *
     * Further, the {@link Map} containing the alias mappings is expected to have unique sample names and unique
     * sample aliases, that is no two aliases can be the same value.<p>
     *
     * If there are duplicates:<p>
     *
     * <ul>
     *     <li>The sample mappings data will be conflated, if duplicate aliases are permitted</li>
     *     <li>The same sample data will be associated with multiple aliases</li>
     *     <li>Samples sharing an alias can clash, causing output to either be conflated or broken.</li>
     * </ul>
     *
     * Therefore, for the sake of sanity, unique aliases are required and this constructor will throw an
     * {@link IllegalArgumentException} if there are any duplicates.<p>
     *
     * @param registry the prometheus collector registry to collect from.
     * @param sampleNameAliasMappings the map containing the sample name mappings (provided by sample snapshot processor)
     * @param startupSampleNameToMapperMappings the map containing the sample name to mapper mappings for the initial
     *                                          sample snapshot processing
     * @param periodicAndShutdownSampleNameToMapperMappings the map containing the sample name to mapper mappings
     *                                                      for the periodic and shutdown prometheus sample snapshot
     *                                                      processing
     * @throws IllegalArgumentException if any {@link Map} is empty or contains duplicate aliases
     * @throws NullPointerException if the registry or any {@link Map} is null
     */
    public SampleSnapshotCreatorImpl(
        final CollectorRegistry registry,
        final Map<String, String> sampleNameAliasMappings,
        final Map<String, SampleMapper<?>> startupSampleNameToMapperMappings,
        final Map<String, SampleMapper<?>> periodicAndShutdownSampleNameToMapperMappings) {

        // Null checks run before the emptiness checks, so a null map gives NullPointerException
        // rather than IllegalArgumentException.
        this.registry = Objects.requireNonNull(registry);
        Objects.requireNonNull(sampleNameAliasMappings);
        Objects.requireNonNull(startupSampleNameToMapperMappings);
        Objects.requireNonNull(periodicAndShutdownSampleNameToMapperMappings);

        // check for issues with the configuration
        if (sampleNameAliasMappings.isEmpty()) {
            throw new IllegalArgumentException("No alias mappings found");
        }
        if (startupSampleNameToMapperMappings.isEmpty()) {
            throw new IllegalArgumentException("No startup mappings found");
        }
        if (periodicAndShutdownSampleNameToMapperMappings.isEmpty()) {
            throw new IllegalArgumentException("No periodic mappings found");
        }

        // defend against duplicate aliases
        Set<String> sampleNames = new HashSet<>();
        // Map keys are already distinct, so the sizes differ only when two names share an alias.
        // For example, {a=x, b=x} gives 2 names and 1 alias and is rejected. A null alias counts
        // as one value.
        Set<String> sampleAliases = new HashSet<>();
        sampleNameAliasMappings.forEach((name, alias) -> {
            sampleNames.add(name);
            sampleAliases.add(alias);
        });
        if (sampleNames.size() != sampleAliases.size()) {
            throw new IllegalArgumentException(
                "Alias mappings contains duplicates.  Unique names: " + sampleNames.size() +
                ", unique aliases: " + sampleAliases.size());
        }

        // These are shallow copies; the mapper instances themselves are shared with the caller.
        this.sampleNameAliasMappings.putAll(sampleNameAliasMappings);
        this.startupSampleNameToMapperMappings.putAll(startupSampleNameToMapperMappings);
        this.periodicAndShutdownSampleNameToMapperMappings.putAll(periodicAndShutdownSampleNameToMapperMappings);

        // The guard avoids building the logging argument array when debug is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sample name alias mappings: {}, start-up sample mappings: {}, periodic/shutdown sample mappings: {}",
                    sampleNameAliasMappings.size(), startupSampleNameToMapperMappings.size(),
                    periodicAndShutdownSampleNameToMapperMappings.size());
        }
    }

    /**
     * Creates a {@link SampleSnapshot} based on a Prometheus {@link CollectorRegistry} and a {@link Map} of {@link String}
     * to {@link SampleMapperType SampleMapperTypes}.<p>
     *
     * The snapshot identifier is expected to be 0.
     *
     * @return a populated {@link SampleSnapshot} instance
     */
    @Override
    public SampleSnapshot createStartupSampleSnapshot() {

        // Startup uses its own mapper table; periodic and shutdown share the other one.
        final Pair<Map<String, String>, Map<String, Long>> samples = collectAvailableSamples(
            registry,
            sampleNameAliasMappings,
            startupSampleNameToMapperMappings);
        return new SampleSnapshot(
            0,
            SystemTime.currentTimeMillis(),
            SampleSnapshotType.SNAPSHOT_START_UP,
            samples.getFirst(),
            samples.getSecond());
    }

    /**
     * Creates a {@link SampleSnapshot} based on a Prometheus {@link CollectorRegistry} and a {@link Map} of
     * {@link String} to {@link SampleMapperType SampleMapperTypes}.<p>
     *
     * The snapshot identifier is a counter incremented per {@link SampleSnapshot} generated up to, but not including
     * {@link #createShutdownSampleSnapshot()}, with the first being 1 and increasing by 1.<p>
     *
     * @return a populated {@link SampleSnapshot} instance
     */
    @Override
    public SampleSnapshot createPeriodicSampleSnapshot() {

        final Pair<Map<String, String>, Map<String, Long>> samples = collectAvailableSamples(
            registry,
            sampleNameAliasMappings,
            periodicAndShutdownSampleNameToMapperMappings);

        // incrementAndGet makes the first periodic snapshot 1, and concurrent callers each get a
        // distinct number.
        return new SampleSnapshot(
            snapshotCounter.incrementAndGet(),
            SystemTime.currentTimeMillis(),
            SampleSnapshotType.SNAPSHOT_PERIODIC,
            samples.getFirst(),
            samples.getSecond());
    }

    /**
     * Creates a shutdown sample snapshot.<p>
     *
     * The snapshot identifier is a counter incremented per {@link SampleSnapshot} generated up to
     * {@link #createShutdownSampleSnapshot()}, with the first being 1 and increasing by 1.<p>
     *
     * @return a populated {@link SampleSnapshot} instance
     */
    @Override
    public SampleSnapshot createShutdownSampleSnapshot() {

        final Pair<Map<String, String>, Map<String, Long>> samples = collectAvailableSamples(
            registry,
            sampleNameAliasMappings,
            periodicAndShutdownSampleNameToMapperMappings);

        // Continues the periodic sequence rather than restarting. A startup (0), then three
        // periodic snapshots (1, 2, 3), then shutdown gives shutdown number 4.
        return new SampleSnapshot(
            snapshotCounter.incrementAndGet(),
            SystemTime.currentTimeMillis(),
            SampleSnapshotType.SNAPSHOT_SHUTDOWN,
            samples.getFirst(),
            samples.getSecond());
    }

    /**
     * Collects all available samples from the {@link CollectorRegistry} using the
     * {@link CollectorRegistry#metricFamilySamples()} method.<p>
     *
     * Implementation creates a {@link Pair} of two maps, one where linked samples are returned as
     * {@link String} based values and a second where the linked samples are returned as long based values.<p>
     *
     * @param registry the Prometheus collector registry
     * @param sampleNameAliasMappings map linking sample names to their aliases
     * @param sampleNameToMapperMappings map of sample names to sample mapping classes
     * @return pair of two maps, for string and long based metrics respectively
     */
    private static Pair<Map<String, String>, Map<String, Long>> collectAvailableSamples(
            final CollectorRegistry registry,
            final Map<String, String> sampleNameAliasMappings,
            final Map<String, SampleMapper<?>> sampleNameToMapperMappings) {

        // Each call scrapes the registry afresh, so the registered collectors run once per
        // snapshot.
        final Enumeration<Collector.MetricFamilySamples> metricFamilySamplesEnumeration =
                registry.metricFamilySamples();

        // New maps are made for each snapshot, so no values carry over. A name absent from this
        // scrape is simply missing from the result.
        final Map<String, String> stringDetails = new HashMap<>();
        final Map<String, Long> longDetails = new HashMap<>();

        while (metricFamilySamplesEnumeration.hasMoreElements()) {
            final Collector.MetricFamilySamples metricFamilySamples = metricFamilySamplesEnumeration.nextElement();
            // The argument order here is the long map, then the string map, which is the reverse
            // of the returned Pair.
            collectAvailableSamples(
                metricFamilySamples,
                sampleNameAliasMappings,
                sampleNameToMapperMappings,
                longDetails,
                stringDetails);
        }

        // First holds the String values and second holds the Long values, matching the declared
        // Pair type.
        return Pair.of(stringDetails, longDetails);
    }

    /**
     * Method that iterates over the samples contained in {@code metricFamilySamples} and collects the sample info
     * if and only iff :
     *
     * <ul>
     *     <li>{@code sampleNameToMapperMappings} contains the name of the sample; and</li>
     *     <li>the mapper returns {@code true} from {@link SampleMapper#test(Object)}</li>
     * </ul>
     *
     * The sample info contains its {@link #collectSample(Map, Map, Map, Collector.MetricFamilySamples.Sample,
     * SampleMapper) sample value} and sample name, that name being an alias if {@code sampleNameAliasMappings}
     * contains the sample name key.<p>
     *
     * The sample info is kept in either {@code longDetails} or {@code stringDetails} depending on the sample type
     * returned by {@link SampleMapper#apply(Object)}.  The sample type is resolved using
     * {@link SampleMapper#getDataType()}, being long or {@link String}.<p>
     *
     * @param metricFamilySamples the metric families to be processed
     * @param sampleNameAliasMappings a map of sample key to their associated alias
     * @param sampleNameToMapperMappings a map of sample keys to their mappers
     * @param longDetails the map of {@code long} information to be updated (via {@link Map#put})
     * @param stringDetails the map of {@link String} information to be updated (via {@link Map#put})
     */
    private static void collectAvailableSamples(
            final Collector.MetricFamilySamples metricFamilySamples,
            final Map<String, String> sampleNameAliasMappings,
            final Map<String, SampleMapper<?>> sampleNameToMapperMappings,
            final Map<String, Long> longDetails,
            final Map<String, String> stringDetails) {
        // Samples are visited in registry order. A later sample with the same key overwrites an
        // earlier one, so for repeated names only the last mapped value remains.
        for (final Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
            final String sampleName = sample.name;
            // Names absent from the mapper table are ignored, even if they have an alias.
            if (sampleNameToMapperMappings.containsKey(sampleName)) {
                final SampleMapper<?> sampleMapper = sampleNameToMapperMappings.get(sampleName);
                // test runs before apply, so a rejected sample leaves no entry at all, not even
                // the mapper's default value.
                if (sampleMapper.test(sample)) {
                    collectSample(
                        sampleNameAliasMappings,
                        longDetails,
                        stringDetails,
                        sample,
                        sampleMapper);
                }
            }
        }
    }

    /**
     * Method that populates either {@code longDetails} or {@code stringDetails} with the result of
     * {@link SampleMapper#apply(Object)}.<p>
     *
     * @param sampleNameAliasMappings a map of sampler key to their associated alias
     * @param longDetails the map of {@code long} information to be updated (via {@link Map#put})
     * @param stringDetails the map of {@link String} information to be updated (via {@link Map#put})
     * @param sample the source sample to be processed by {@code sampleMapper}
     * @param sampleMapper the mapper to initialize {@code sample}
     */
    private static void collectSample(
            final Map<String, String> sampleNameAliasMappings,
            final Map<String, Long> longDetails,
            final Map<String, String> stringDetails,
            final Collector.MetricFamilySamples.Sample sample,
            final SampleMapper<?> sampleMapper) {
        final String sampleName = sample.name;
        // The alias replaces the name when one exists; otherwise the raw sample name is the key.
        final String key = sampleNameAliasMappings.getOrDefault(sampleName, sampleName);
        // Class identity picks the map. A mapper reporting any other type is skipped without apply
        // being called. The casts rely on apply returning an instance of the class given by
        // getDataType.
        if (sampleMapper.getDataType() ==  Long.class) {
            longDetails.put(key, (Long) sampleMapper.apply(sample));
        } else if (sampleMapper.getDataType() == String.class) {
            stringDetails.put(key, (String) sampleMapper.apply(sample));
        }
    }
}
