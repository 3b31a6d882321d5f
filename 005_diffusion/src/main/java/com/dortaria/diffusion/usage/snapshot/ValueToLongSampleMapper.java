package com.dortaria.diffusion.usage.snapshot;

import io.prometheus.client.Collector;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a {@link SampleMapper} that returns the value of the sample as a long value.  Only applies to
 * samples without labels thereby separating multiple client connection types.<p>
 */
@ThreadSafe
final class ValueToLongSampleMapper extends AbstractSampleMapper<Long> {

    /**
     * Constructor.<p>
     */
    ValueToLongSampleMapper() {
        super(Long.class);
    }

    /**
     * {@inheritDoc}
     *
     * This implementation tests that there are no labels and therefore applies to samples that have a direct mapping
     * between sample name, and sample value (the latter to be returned by {@link #doApply}).
     *
     * @param sample the sample to map
     * @return {@code true} if the sample has no labels
     */
    @Override
    public boolean test(Collector.MetricFamilySamples.Sample sample) {
        // Labelled samples are rejected and get no entry from this mapper.
        return sample.labelNames.isEmpty();
    }

    /**
    * {@inheritDoc}
     *
     * @param sample the sample to map
     * @return {@inheritDoc}
     */
    @Override
    protected Long doApply(Collector.MetricFamilySamples.Sample sample) {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and
        // out-of-range values clamp to Long.MIN_VALUE or Long.MAX_VALUE. It never throws.
        return (long) sample.value;
    }

}
