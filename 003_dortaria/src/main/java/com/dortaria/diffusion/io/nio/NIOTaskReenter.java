package com.dortaria.diffusion.io.nio;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * NIOTaskControl for when the handler wishes to be re-entered without waiting for a read.
 *
 *
 */
public final class NIOTaskReenter extends NIOTaskControl {

    /**
     * Create a new NIOTaskReenter.
     * No arguments are required.
     */
    public NIOTaskReenter() {
        // Re-enters the current handler at once. Resume would be forced false by reenter anyway.
        super(false, null, true, false);
    }

}
