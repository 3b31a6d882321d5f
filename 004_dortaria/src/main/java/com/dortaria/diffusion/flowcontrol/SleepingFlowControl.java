package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.exceptions.UncheckedInterruptedException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FlowControl} implementation where the
 * application of flow control is implemented using
 * a blocking {@link Thread#sleep(long)} call.
 */
@ThreadSafe
final class SleepingFlowControl implements FlowControl {

    private static final Logger LOG = LoggerFactory.getLogger(SleepingFlowControl.class);

    private final FlowMeasurement measurement;
    /**
     * Milliseconds slept per unit of pressure.
     */
    private final long sleepTime;
    private final PressureCalculator strategy;
    private final FlowControlLogControl logControl;

    /**
     * Constructor.
     *
     * @param sleepTime The milliseconds to sleep per "unit pressure".
     * @param calculator  The {@link PressureCalculator}
     * @param measurement The {@link FlowMeasurement} to be measured
     * @param logControl The {@link FlowControlLogControl}
     */
    /* package */ SleepingFlowControl(
            int sleepTime,
            PressureCalculator calculator,
            FlowMeasurement measurement,
            FlowControlLogControl logControl) {
        this.logControl = logControl;
        this.measurement = new FlowMeasurementLogger(measurement);
        this.sleepTime = sleepTime;
        this.strategy = calculator;
    }

    /*
     * @see com.dortaria.diffusion.flowcontrol.FlowControl#apply()
     */
    @Override
    public void apply() {
        final double pressure = measurement.toPressure(strategy);

        // The cast truncates toward zero: pressure 0.5 at 100 ms per unit sleeps 50 ms, and
        // pressure below 0.01 gives 0.
        final long t = (long) (pressure * sleepTime);

        // Zero or negative results skip both the sleep and the debug log.
        if (t > 0) {
            LOG.debug("pressure={} => sleep for {} ms", pressure, t);
            try {
                Thread.sleep(t);
            }
            catch (InterruptedException e) {
                // apply declares no checked exception, so interruption escapes unchecked.
                // Thread.sleep clears the interrupt status before throwing, and the cause travels
                // in this exception.
                throw new UncheckedInterruptedException(e);
            }
        }
    }

    @Override
    public FlowControlLogControl logControl() {
        return logControl;
    }
}
