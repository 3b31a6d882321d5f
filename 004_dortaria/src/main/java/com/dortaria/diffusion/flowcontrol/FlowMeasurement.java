package com.dortaria.diffusion.flowcontrol;

/**
 * Measures how far a resource is from its limit, as a pressure that
 * {@link FlowControl} turns into a delay.
 */
public interface FlowMeasurement {

    /**
     * Measure the pressure.
     *
     * @param calculator the {@link PressureCalculator} that turns the measured
     *        size and its maximum into a pressure
     * @return the pressure; zero when there is none
     */
    double toPressure(PressureCalculator calculator);
}
