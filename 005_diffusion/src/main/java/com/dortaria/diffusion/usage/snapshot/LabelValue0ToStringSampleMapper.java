package com.dortaria.diffusion.usage.snapshot;

import io.prometheus.client.Collector;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a {@link SampleMapper} that returns the label at index 0 of the incoming
 * {@link Collector.MetricFamilySamples.Sample} as a {@link String}.<p>
 *
 * The intention is to provide a filter for the sake of maintaining model integrity rather than include a complex
 * structure such as a {@link java.util.Map}.<p>
 */
@ThreadSafe
final class LabelValue0ToStringSampleMapper extends AbstractSampleMapper<String> {

    static final String DEFAULT_VALUE_WHEN_EXCEPTION = "ex";

    /**
     * Constructor.<p>
     */
    LabelValue0ToStringSampleMapper() {
        super(String.class);
    }

    /**
     * {@inheritDoc}
     *
     * Returns the label value at index 0.
     *
     * @param sample the sample to map
     * @return the label value at index 0
     */
    @Override
    protected String doApply(Collector.MetricFamilySamples.Sample sample) {
        // Reads the first value whatever its label name. test checks labelNames, not labelValues,
        // so an empty value list throws here and apply returns "ex".
        return sample.labelValues.get(0);
    }

    /**
     * {@inheritDoc}<p>
     *
     * Returns {@value DEFAULT_VALUE_WHEN_EXCEPTION} for safety.<p>
     */
    @Override
    public String exceptionDefaultValue() {
        return DEFAULT_VALUE_WHEN_EXCEPTION;
    }

    /**
     * {@inheritDoc}<p>
     *
     * Tests whether the sample mapper should map the sample by ensuring there is at least one label.
     *
     * @param sample the sample to map
     * @return the mapped value
     */
    @Override
    public boolean test(Collector.MetricFamilySamples.Sample sample) {
        // Unlabelled samples are skipped and get no entry in the snapshot.
        return !sample.labelNames.isEmpty();
    }
}
