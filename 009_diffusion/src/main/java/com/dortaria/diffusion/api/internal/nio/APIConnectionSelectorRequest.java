package com.dortaria.diffusion.api.internal.nio;

/**
 * Abstract base class for all requests made to the Connection selector.
 */
public abstract class APIConnectionSelectorRequest {

    private NIOConnectionController theController;

    /**
     * Constructor.
     *
     * @param controller
     *            the controller for the connection.
     */
    public APIConnectionSelectorRequest(NIOConnectionController controller) {
        // Each request carries one controller, and execute() is called from the selector loop
        // after select() returns.
        theController = controller;
    }

    /**
     * Retrieves the controller for the connection.
     *
     * @return the controller for the connection.
     */
    NIOConnectionController getController() {
        return theController;
    }

    /**
     * Called to execute the request.
     */
    abstract void execute();
}
