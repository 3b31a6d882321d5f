package com.dortaria.diffusion.flowcontrol;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FlowMeasurement} that records the highest pressure measured by
 * the measurement it wraps, so that a periodic task can log it.
 */
@ThreadSafe
public final class FlowMeasurementLogger implements FlowMeasurement {

    private static final Logger LOG = LoggerFactory.getLogger(FlowMeasurementLogger.class);

    private final FlowMeasurement measurement;
    /**
     * Guarded by this; the highest pressure since the last log run.
     */
    private double peakPressure;

    /**
     * Constructor.
     *
     * @param measurement The {@link FlowMeasurement} to be logged.
     */
    public FlowMeasurementLogger(FlowMeasurement measurement) {
        this.measurement = measurement;
    }

    @Override
    public double toPressure(PressureCalculator calculator) {
        final double pressure = measurement.toPressure(calculator);
        synchronized (this) {
            peakPressure = Math.max(peakPressure, pressure);
        }
        return pressure;
    }

    /**
     * @return a task that logs the measurement and the peak pressure since
     *         the task last ran, then resets the peak
     */
    public Runnable logTask() {
        return () -> {
            final double peak;
            synchronized (this) {
                peak = peakPressure;
                peakPressure = 0;
            }
            if (peak > 0) {
                LOG.info("Flow control: {}, peak pressure={}", measurement, peak);
            }
        };
    }

    @Override
    public String toString() {
        return measurement.toString();
    }
}
