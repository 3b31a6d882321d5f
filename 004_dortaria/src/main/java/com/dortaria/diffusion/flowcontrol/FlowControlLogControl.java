package com.dortaria.diffusion.flowcontrol;

/**
 * Starts and stops the periodic logging of a {@link FlowControl}'s
 * measurements.
 */
public interface FlowControlLogControl {

    /**
     * Log control for flow control that logs nothing.
     */
    FlowControlLogControl NO_LOG_CONTROL = new FlowControlLogControl() {

        @Override
        public void start() {
            // Nothing is measured, so nothing is logged.
        }

        @Override
        public void stop() {
            // Nothing was started.
        }
    };

    /**
     * Start logging.
     */
    void start();

    /**
     * Stop logging.
     */
    void stop();
}
