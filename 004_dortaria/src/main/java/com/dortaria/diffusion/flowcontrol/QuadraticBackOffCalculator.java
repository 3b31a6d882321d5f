package com.dortaria.diffusion.flowcontrol;

import net.jcip.annotations.Immutable;

/**
 * A {@link PressureCalculator} whose pressure grows with the square of how full the measured
 * queue is: none when empty, one unit when at its maximum size.
 */
@Immutable
public final class QuadraticBackOffCalculator implements PressureCalculator {

    @Override
    public double toPressure(int size, int maximumSize) {
        if (size <= 0 || maximumSize <= 0) {
            return 0;
        }
        final double ratio = (double) size / maximumSize;
        return ratio * ratio;
    }
}
