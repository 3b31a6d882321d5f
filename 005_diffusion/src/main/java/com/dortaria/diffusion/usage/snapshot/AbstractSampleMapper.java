package com.dortaria.diffusion.usage.snapshot;

import io.prometheus.client.Collector;

/**
 * Provides a default implementation for the {@link SampleMapper} class.<p>
 *
 * The {@link SampleMapper#exceptionDefaultValue()} method is not overridden.  Its default implementation will
 * raise an {@link UnsupportedOperationException} should an exception escape from {@link #doApply} which will halt
 * further processing by the {@link SampleSnapshotCreatorImpl} that is using this instance.  Hence, when there is a
 * possibility that an exception can occur whilst processing a sample, {@link SampleMapper#exceptionDefaultValue()}
 * must be overridden.<p>
 *
 * @param <T> the type of value to return
 */
@SuppressWarnings("StandardVariableNames")
abstract class AbstractSampleMapper<T> implements SampleMapper<T> {

    /**
     * Fixed per mapper. SampleSnapshotCreatorImpl compares it by identity with Long.class and
     * String.class to choose which output map receives the value.
     */
    private final Class<T> dataType;

    AbstractSampleMapper(Class<T> dataType) {
        this.dataType = dataType;
    }

    /**
     * {@inheritDoc}<p>
     *
     * This implementation invokes the abstract {@link #doApply} method within a try-catch block safely catching any
     * exception thrown during mapping and therefore protecting the sample snapshot lifecycle.  In case of an exception
     * being thrown during mapping, the {@link #exceptionDefaultValue} method is invoked which can be customized by
     * implementors.<p>
     *
     * @param sample the sample to map
     * @return the mapped value
     */
    @Override
    public final T apply(Collector.MetricFamilySamples.Sample sample) {
        // Only Exception is caught, so Errors still propagate. If exceptionDefaultValue keeps its
        // default, the UnsupportedOperationException it throws leaves this method, because it is
        // raised inside the catch block.
        try {
            return doApply(sample);
        } catch (Exception e) {
            return exceptionDefaultValue();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return the data type
     */
    @Override
    public final Class<T> getDataType() {
        return dataType;
    }

    /**
     * Maps the value of the sample.<p>
     *
     * @param sample the sample to map
     * @return the mapped value
     */
    protected abstract T doApply(Collector.MetricFamilySamples.Sample sample);

    /**
     * Returns a formatted representation of the sample mapper instance.
     *
     * @return a formatted representation of the sample mapper instance.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
