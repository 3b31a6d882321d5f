/*
 * Supplies one shared flow control whose apply step does nothing and whose log control is the
 * no-log constant; build returns that same instance every time.
 */
package com.dortaria.diffusion.flowcontrol;

import net.jcip.annotations.Immutable;

/**
 * Builds a flow control that does nothing.
 *
 */
@Immutable
public final class NoFlowControlBuilder implements FlowControlBuilder {

    private static final FlowControl NO_FLOW_CONTROL = new FlowControl() {
        @Override
        public void apply() {
        }

        @Override
        public FlowControlLogControl logControl() {
            return FlowControlLogControl.NO_LOG_CONTROL;
        }

    };

    @Override
    public FlowControlBuilder with(FlowMeasurement measurement) {
        // Measurements are ignored, so chained calls keep getting this same builder back.
        return this;
    }

    @Override
    public FlowControl build() {
        return NO_FLOW_CONTROL;
    }

}
