package com.dortaria.diffusion.statistics;

import java.util.concurrent.atomic.LongAdder;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link LongMetric} which is a {@link LongAdder}.
 *
 */
@ThreadSafe
public final class LongAdderMetric extends LongAdder implements LongMetric {
}
