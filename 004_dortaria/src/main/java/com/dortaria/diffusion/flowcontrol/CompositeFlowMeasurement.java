package com.dortaria.diffusion.flowcontrol;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A {@link FlowMeasurement} over several measurements: the pressure is the
 * highest of theirs.
 */
@Immutable
public final class CompositeFlowMeasurement implements FlowMeasurement {

    private final FlowMeasurement[] measurements;

    /**
     * Constructor.
     *
     * @param measurements The measurements to combine.
     */
    public CompositeFlowMeasurement(FlowMeasurement... measurements) {
        this.measurements = measurements.clone();
    }

    @Override
    public double toPressure(PressureCalculator calculator) {
        double pressure = 0;
        for (FlowMeasurement measurement : measurements) {
            pressure = Math.max(pressure, measurement.toPressure(calculator));
        }
        return pressure;
    }

    @Override
    public String toString() {
        return Arrays.toString(measurements);
    }
}
