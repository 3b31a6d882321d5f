package com.dortaria.diffusion.flowcontrol;

/**
 * Builder of {@link FlowControl}s.
 */
public interface FlowControlBuilder {

    /**
     * A builder that produces a no-operation instance of
     * {@link FlowControl}.
     */
    FlowControlBuilder NO_FLOW_CONTROL_BUILDER = new FlowControlBuilder() {

        // Ignores the measurement and returns itself, so chained calls never change what build
        // produces.
        @Override
        public FlowControlBuilder with(FlowMeasurement measurement) {
            return this;
        }

        // Always the shared no-flow-control instance, whatever measurements were added.
        @Override
        public FlowControl build() {
            return FlowControl.NO_FLOW_CONTROL;
        }
    };

    /**
     * Adds a {@link FlowMeasurement} to the {@link FlowControlBuilder}
     * being built.
     *
     * @param measurement The {@link FlowMeasurement}
     * @return A {@link FlowControlBuilder} for chaining.
     */
    FlowControlBuilder with(FlowMeasurement measurement);

    /**
     * Creates the configured {@link FlowControl}.
     *
     * @return A {@link FlowControl}
     */
    FlowControl build();
}
