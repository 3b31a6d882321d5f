/*
 * Collects FlowMeasurements in immutable steps, then builds a SleepingFlowControl that sleeps in
 * proportion to their combined pressure. Each with call returns a new builder holding a copy of
 * the list plus the new measurement, so an existing builder can serve as a base for several
 * others. build joins the measurements into one composite and wraps it in a logger whose log task
 * runs on the background thread pool through a FlowControlLogControlImpl.
 */
package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.util.Objects;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Builder of {@link SleepingFlowControl}.
 */
@Immutable
public final class SleepingFlowControlBuilder implements FlowControlBuilder {

    /**
     * Milliseconds of sleep per unit of pressure, read once from a system property (default 100).
     * For example, a pressure of 0.5 gives (long) (0.5 * 100) = 50 ms of sleep in
     * SleepingFlowControl.apply.
     */
    private static final int SLEEP_TIME_MS = Integer.getInteger("diffusion.flowcontrol.sleeptime", 100);

    private final PressureCalculator calculator;
    private final List<FlowMeasurement> measurements;
    private final CommonThreadPools threadPools;

    /**
     * Constructor.
     *
     * @param calculator  The {@link PressureCalculator}
     * @param threadPools The {@link CommonThreadPools} used by the application
     */
    public SleepingFlowControlBuilder(
        PressureCalculator calculator,
        CommonThreadPools threadPools) {
    
        // Starts from an empty list; with only copies it and never modifies it in place.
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
        final List<FlowMeasurement> ms = new ArrayList<>(measurements.size() + 1);
        ms.addAll(measurements);
        ms.add(Objects.requireNonNull(m));
        return new SleepingFlowControlBuilder(
            calculator,
            threadPools,
            ms);
    }

    @Override
    public FlowControl build() {
        final FlowMeasurement[] ms = measurements.toArray(new FlowMeasurement[measurements.size()]);
        // The log task comes from the same wrapper that is passed to the flow control as its
        // measurement.
        final FlowMeasurementLogger measurement = new FlowMeasurementLogger(new CompositeFlowMeasurement(ms));
        final Runnable logTask = measurement.logTask();

        // The log task only starts to repeat once logControl().start() is called on the result.
        return new SleepingFlowControl(SLEEP_TIME_MS, calculator, measurement, new FlowControlLogControlImpl(
            threadPools.getBackgroundThreadPool(),
            logTask));
    }
}
