/*
 * Collects flow measurements immutably and builds a SleepingFlowControl that combines them into
 * one CompositeFlowMeasurement and logs on the background thread pool. Each with call copies the
 * list into a new builder, so earlier builders are never changed and can be shared or extended
 * separately.
 */
package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * An immutable builder of sleeping flow control.
 */
@Immutable
public final class SleepingFlowControlBuilder implements FlowControlBuilder {

    /**
     * Sleep time for a pressure of 1.0, in nanoseconds. It is read once when the class loads from
     * diffusion.flowcontrol.sleeptime and defaults to 100 ms, which is 100,000,000 ns.
     */
    private static final long SLEEP_TIME_NS = ConfigurationUtils.getLongSystemProperty(
        "diffusion.flowcontrol.sleeptime",
        TimeUnit.MILLISECONDS.toNanos(100));

    private final PressureCalculator calculator;
    private final List<FlowMeasurement> measurements;
    private final CommonThreadPools threadPools;

    /**
     * Create the builder.
     *
     * @param calculator the strategy for calculation of flow control pressure.
     * @param threadPools the common thread pools to use.
     */
    public SleepingFlowControlBuilder(PressureCalculator calculator, CommonThreadPools threadPools) {
        this(calculator, threadPools, Collections.emptyList());
    }

    private SleepingFlowControlBuilder(
            PressureCalculator calculator,
            CommonThreadPools threadPools,
            List<FlowMeasurement> measurements) {

        this.calculator = calculator;
        this.measurements = measurements;
        this.threadPools = threadPools;
    }

    @Override
    public FlowControlBuilder with(FlowMeasurement m) {
        // Sized one larger than the current list so the copy and the new measurement fit. A null
        // measurement throws NullPointerException and no builder is returned.
        List<FlowMeasurement> ms = new ArrayList<>(measurements.size() + 1);
        ms.addAll(measurements);
        ms.add(Objects.requireNonNull(m));

        return new SleepingFlowControlBuilder(
                calculator,
                threadPools,
                ms);
    }

    @Override
    public FlowControl build() {
        // If with was never called, the composite is built from an empty array.
        return new SleepingFlowControl(
                SLEEP_TIME_NS,
                calculator,
                new CompositeFlowMeasurement(measurements.toArray(new FlowMeasurement[0])),
                threadPools.getBackgroundThreadPool());
    }
}
