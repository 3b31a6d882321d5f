package com.dortaria.diffusion.usage.snapshot;

import io.prometheus.client.Collector;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Container for all {@link SampleMapper} instances identified by a parent enum.
 * <p/><p>
 * The intention is that this interface provide a safe container for any instance of a {@link SampleMapper},
 * one that safely provides a default fall back and will not interrupt the collation of a
 * {@link UsageSnapshot} instance.<p>
 * <p/><p>
 * Instances of this class must be thread-safe.<p>
 *
 * @param <T> the type of values this mapper can return
 */
public interface SampleMapper<T> extends Function<Collector.MetricFamilySamples.Sample, T>,
        Predicate<Collector.MetricFamilySamples.Sample> {

    /**
     * Returns the data type this mapper returns.<p>
     *
     * @return the data type this mapper returns
     */
    Class<T> getDataType();

    /**
     * Returns a value to be used in the case when an exception is thrown by the {@link SampleMapper}.<p>
     *
     * The intention is to allow the collection of the set of
     * {@link UsageSnapshot usage snapshots} to continue despite protests from the {@link SampleMapper} instances
     * along the way.<p>
     *
     * @throws UnsupportedOperationException if an exception does occur whilst mapping the sample value.<p>
     * @return a default value to use in the case when an exception is generated within the
     * {@link SampleMapper} implementation
     */
    default T exceptionDefaultValue() {
        // Called from inside the catch block of AbstractSampleMapper.apply, so this exception
        // escapes the mapper and propagates out of the snapshot creation that called apply.
        throw new UnsupportedOperationException("The sample mapper is expected to override this method " +
            "if an exception can occur whilst extracting the required value from the sample");
    }

    /**
     * Tests whether the sample mapper should map the sample.<p>
     *
     * The default implementation always returns <code>true</code> and
     * therefore will map any sample passed to
     * {@link #apply(Object)}.<p>
     *
     * @param sample the prometheus metric sample to test for mapping
     * @return <code>true</code> if the sample can be mapped by this {@link SampleMapper} instance
     */
    @Override
    default boolean test(Collector.MetricFamilySamples.Sample sample) {
        // SampleSnapshotCreatorImpl calls test before apply and drops the sample on false.
        // Overriding this is therefore how a mapper declines samples it cannot map.
        return true;
    }
}
