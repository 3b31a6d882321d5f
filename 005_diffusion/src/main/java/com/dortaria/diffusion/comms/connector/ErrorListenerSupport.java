package com.dortaria.diffusion.comms.connector;

import java.util.function.Consumer;

/**
 * Support for processing a notification of an exception condition from a stage in a message processing
 * pipeline.
 */
public interface ErrorListenerSupport {

    /**
     * Specify a listener to be notified of any exception condition at this point in the message processing
     * pipeline.
     *
     * @param listener a listener function accepting the corresponding exception
     */
    void onError(Consumer<Throwable> listener);
}
