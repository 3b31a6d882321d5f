package com.dortaria.diffusion.flowcontrol;

/**
 * Strategy that turns a measured size and its configured maximum into a
 * pressure.
 */
public interface PressureCalculator {

    /**
     * Calculate the pressure.
     *
     * @param size the measured size
     * @param maximumSize the configured maximum size
     * @return the pressure; zero when there is none
     */
    double toPressure(int size, int maximumSize);
}
