package com.dortaria.diffusion.io.nio;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * NIOTaskControl for when the handler wishes to suspend waiting for more input.
 *
 *
 */
public final class NIOTaskSuspend extends NIOTaskControl {

    /**
     * Create a new NIOTaskSuspend.
     * This changes nothing so no arguments are required.
     */
    public NIOTaskSuspend() {
        // No flags set: the run ends and reads stay disabled until resumeSelection is called
        // elsewhere.
        super(false, null, false, false);
    }

}
