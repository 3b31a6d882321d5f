package com.dortaria.diffusion.io.nio;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * NIOTaskControl for when the handler wishes to resume selection.
 *
 *
 */
public final class NIOTaskResume extends NIOTaskControl {

    /**
     * Create a new NIOTaskResume.
     * No arguments are required.
     */
    public NIOTaskResume() {
        // Ends the run and queues a request to re-enable reads on the task's key.
        super(false, null, false, true);
    }

}
