package com.dortaria.diffusion.usage.snapshot;

import io.prometheus.client.Collector;

import java.util.Collections;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a {@link SampleMapper} that returns summarized Java Gateway connection metric as a
 * {@link java.util.Map} as a {@link String}.<p>
 *
 * The intention is to provide a filter for the sake of maintaining model integrity rather than include a complex
 * structure.<p>
 *
 * Therefore only the number of connected Java Gateways is returned from this mapper.<p>
 */
@ThreadSafe
final class ClientConnectionCountsToStringSampleMapper extends AbstractSampleMapper<String> {

    /**
     * Only this label is read; every other label on the sample is ignored.
     */
    private static final String WEBSOCKET_JAVA_GATEWAY_CLIENT = "websocket_java_gateway_client";
    private static final String WEBSOCKET_JAVA_GATEWAY_CLIENT_ALIAS = "wjgc";

    /**
     * Resolves to "{}". It is returned when the sample has labels but none of them has the name
     * above.
     */
    static final String EMPTY_MAP_STRING = Collections.emptyMap().toString();
    static final String DEFAULT_VALUE_WHEN_EXCEPTION = "ex";

    /**
     * Constructor.<p>
     */
    ClientConnectionCountsToStringSampleMapper() {
        super(String.class);
    }

    /**
     * {@inheritDoc}
     *
     * The logic assumes:
     *
     * <ul>
     *     <li>if sample names is not empty then the value is a Map, albeit an immutable String representation of</li>
     *     <li>the Map is the only label</li>
     *     <li>the Map only contains the client connections for connected Java Gateway instances</li>
     *     <li>the sum of the values in the Map are the number of connected Java Gateway instances</li>
     * </ul>
     *
     * A more generic mechanism (if this mapping is suitable for other samples reporting per client connection
     * types) could scan the registry repeatedly for each matching SSL provider, one per instance.  At the moment
     * all that is required is the reporting of the number of connected Java Gateway instances and therefore the
     * implementation is short circuited in favor of simplicity.
     *
     * @param sample the sample to map
     * @return an immutable {@link String} representation of summarized client details
     */
    @Override
    protected String doApply(Collector.MetricFamilySamples.Sample sample) {
        // look for the websocket Java Gateway clients
        for (int i = 0; i < sample.labelNames.size(); i++) {
            // Names and values are matched by index, so labelValues must be at least as long as
            // labelNames. Otherwise the lookup throws and apply returns "ex".
            String name = sample.labelNames.get(i);
            if (WEBSOCKET_JAVA_GATEWAY_CLIENT.equals(name)) {
                // A label value of "3" yields "{wjgc=3}". A value that is not a whole number, for
                // example "3.0", throws NumberFormatException, which apply turns into "ex".
                long numberOfConnections = Long.parseLong(sample.labelValues.get(i));
                return Collections.singletonMap(WEBSOCKET_JAVA_GATEWAY_CLIENT_ALIAS, numberOfConnections).toString();
            }
        }
        return EMPTY_MAP_STRING;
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
     * Tests whether the sample is a client connection metric by ensuring there is at least one label.  The label key
     * and value format, a map, is tested in {@link #doApply}.
     *
     * @param sample the sample to map
     * @return the mapped value
     */
    @Override
    public boolean test(Collector.MetricFamilySamples.Sample sample) {
        // Unlabelled samples are rejected here, so they never reach doApply and never receive the
        // empty map string.
        return !sample.labelNames.isEmpty();
    }
}
