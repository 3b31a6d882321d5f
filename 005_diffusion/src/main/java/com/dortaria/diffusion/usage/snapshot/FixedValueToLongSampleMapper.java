package com.dortaria.diffusion.usage.snapshot;

import io.prometheus.client.Collector;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a {@link SampleMapper} that returns the same long value for any sample passed to it.<p>
 *
 * The {@link #toString()} method returns a formatted string of the value of the long returned showing:
 *
 * <pre>getClass().getSimpleName() + "(" + fixedValue + ")"</pre>
 */
@ThreadSafe
final class FixedValueToLongSampleMapper extends AbstractSampleMapper<Long> {

    /**
     * Returned for every sample. test keeps its default of true, so no sample is filtered out.
     */
    private final long fixedValue;

    /**
     * Constructor.<p>
     *
     * @param value the value to return whenever the {@link SampleMapper#apply(Object)} method is invoked
     */
    FixedValueToLongSampleMapper(final long value) {
        super(Long.class);
        fixedValue = value;
    }

    /**
     * {@inheritDoc}<p>
     *
     * Returns the fixed value assigned to this mapper.<p>
     *
     * @param sample the sample to map
     * @return the mapped value
     */
    @Override
    protected Long doApply(Collector.MetricFamilySamples.Sample sample) {
        // This cannot throw, so the inherited exceptionDefaultValue is never reached.
        return this.fixedValue;
    }

    /**
     * Returns a formatted representation of the sample mapper instance.<p>
     *
     * @return a formatted representation of the sample mapper instance
     */
    @Override
    public String toString() {
        // For -117 this gives "FixedValueToLongSampleMapper(-117)".
        return getClass().getSimpleName() + "(" + fixedValue + ")";
    }
}
