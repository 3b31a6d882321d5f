package com.dortaria.diffusion.io.nio;

/**
 * Queued asynchronous request to a TCP connector.
 *
 */
public interface SelectorQueueRequest {

    /**
     * Core request method, to be executed from with the
     * any thread other than the connector thread to
     * facilitate cross-thread communication.
     */
    public void execute();

}
