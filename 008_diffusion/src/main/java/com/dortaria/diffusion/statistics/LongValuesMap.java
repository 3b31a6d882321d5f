package com.dortaria.diffusion.statistics;

import java.util.HashMap;

/**
 * Metric values by key: each value holds one entry for each metric name of
 * the measured entity class, in the order of the names.
 *
 * @param <K> the type of the keys
 */
public final class LongValuesMap<K> extends HashMap<K, long[]> {

    private static final long serialVersionUID = 1L;
}
