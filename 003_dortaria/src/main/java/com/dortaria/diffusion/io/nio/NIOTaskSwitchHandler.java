package com.dortaria.diffusion.io.nio;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * NIOTaskControl for when the handler wishes to switch the task handler.
 *
 *
 */
public class NIOTaskSwitchHandler extends NIOTaskControl {

    /**
     * Create a new NIOTaskSwitchHandler.
     *
     * @param nextHandler The new handler to use.
     */
    public NIOTaskSwitchHandler(NIOTaskHandler nextHandler) {
        // Switches, then re-enters at once, so the new handler handles the remaining input
        // straight away.
        super(true, nextHandler, true, false);
    }

    /**
     * Create a new NIOTaskSwitchHandler.
     *
     * @param nextHandler The new handler to use.
     * @param enter If true, re-enter without waiting for the next read.
     */
    public NIOTaskSwitchHandler(NIOTaskHandler nextHandler, boolean enter) {
        // Resume is passed as true but only takes effect when enter is false. Otherwise the new
        // handler runs immediately.
        super(true, nextHandler, enter, true);
    }

}
