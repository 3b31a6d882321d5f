package com.dortaria.diffusion.io.nio;

/**
 * An object capable of reading through the use of multiplexing.
 *
 */
public interface ReadSelector {

    /**
     * Start the processing of channels.
     */
    void start();

    /**
     * Stop the processing of channels.
     */
    void stop();

}
