package com.dortaria.diffusion.statistics;

import java.util.concurrent.atomic.LongAccumulator;
import java.util.function.LongBinaryOperator;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link LongMetric} which is a {@link LongAccumulator}.
 *
 */
@ThreadSafe
public final class LongAccumulatorMetric extends LongAccumulator implements LongMetric {

    /**
     * Constructor.
     *
     * @param accumulatorFunction accumulator function -- see {@link LongAccumulator}
     * @param identity identity
     */
    public LongAccumulatorMetric(LongBinaryOperator accumulatorFunction, long identity) {
        // The value starts at identity, which must be neutral for the function. For example,
        // Long::max takes Long.MIN_VALUE.
        super(accumulatorFunction, identity);
    }
}
