package com.dortaria.diffusion.flowcontrol;

/**
 * Provides the ability to flow control when necessary.
 */
public interface FlowControl {

    /**
     * No flow control.
     */
    FlowControl NO_FLOW_CONTROL = new FlowControl() {

        // Never measures or blocks, so callers proceed at full speed.
        @Override
        public void apply() {
        }

        @Override
        public FlowControlLogControl logControl() {
            return FlowControlLogControl.NO_LOG_CONTROL;
        }
    };

    /**
     * Apply flow control.
     */
    void apply();

    /**
     * Access the log control.
     *
     * @return A {@link FlowControlLogControl}
     */
    FlowControlLogControl logControl();
}
