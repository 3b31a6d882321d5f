package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A concrete implementation of {@link FlowControlBuilder} that creates a {@link FlowControl} that puts a thread to sleep
 * if the calculated pressure warrants it.
 * <p>
 * This {@link FlowControlBuilder} is immutable and thread-safe.
 * </p>
 *
 */
@Immutable
public final class SleepingFlowControlBuilder implements FlowControlBuilder {
    /**
     * The fixed number of milliseconds to sleep for a non-zero pressure wait.
     */
    private static final int SLEEP_TIME_MS =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.flowcontrol.sleeptime", 100);

    /**
     * The {@link PressureCalculator} to use.
     */
    private final PressureCalculator calculator;
    /**
     * The {@link FlowMeasurement}s to use when calculating pressure.
     */
    private final List<FlowMeasurement> measurements;
    /**
     * The thread pool.
     */
    private final CommonThreadPools threadPools;

    /**
     * Constructor.
     *
     * @param calculator  the {@link PressureCalculator} to use when calculating pressure.
     * @param threadPools the common thread pools
     */
    public SleepingFlowControlBuilder(PressureCalculator calculator, CommonThreadPools threadPools) {
        // Starts with an empty immutable list. with() always copies and never adds to it.
        this(calculator, threadPools, Collections.emptyList());
    }

    /**
     * Alternative constructor for use by {@link FlowControlBuilder#with(FlowMeasurement)} with additional
     * {@link FlowMeasurement}s.
     *
     * @param calculator   {@link PressureCalculator}
     * @param threadPools the thread pool
     * @param measurements the current {@link FlowMeasurement}s
     */
    private SleepingFlowControlBuilder(
        PressureCalculator calculator,
        CommonThreadPools threadPools,
        List<FlowMeasurement> measurements) {

        this.calculator = calculator;
        this.measurements = measurements;
        this.threadPools = threadPools;
    }

    /**
     * Builds a new builder over a copy of the list, so this builder and any control it has built
     * keep their own measurements.
     */
    @Override
    public FlowControlBuilder with(FlowMeasurement m) {
        List<FlowMeasurement> ms = new ArrayList<>(measurements.size() + 1);
        ms.addAll(measurements);
        // A null measurement is rejected here, before any new builder is created.
        ms.add(Objects.requireNonNull(m));
        return new SleepingFlowControlBuilder(calculator, threadPools, ms);
    }

    @Override
    public FlowControl build() {
        // Each control gets a CompositeFlowMeasurement over an array snapshot of the measurements.
        // SLEEP_TIME_MS is read once at class load from "diffusion.flowcontrol.sleeptime" and
        // defaults to 100 ms.
        return new SleepingFlowControl(
            SLEEP_TIME_MS,
            calculator,
            new CompositeFlowMeasurement(measurements.toArray(new FlowMeasurement[0])),
            threadPools.getBackgroundThreadPool());
    }
}
