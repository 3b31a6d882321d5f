package com.dortaria.diffusion.api.internal.nio;

import java.nio.channels.SelectionKey;

/**
 * Class to handle an un-register request for the connection selector.
 */
public final class APIConnectionSelectorUnregisterRequest extends APIConnectionSelectorRequest {

    /**
     * Constructor.
     *
     * @param controller
     *            the controller to handle the request.
     */
    public APIConnectionSelectorUnregisterRequest(NIOConnectionController controller) {
        super(controller);
    }

    /**
     * {@inheritDoc}
     */
    void execute() {
        // A cancelled key leaves the selector at its next select(). Clearing the controller's key
        // stops a later resume from using it.
        try {
            NIOConnectionController controller = getController();
            SelectionKey selectionKey = controller.getSelectionKey();
            if (selectionKey != null) {
                selectionKey.cancel();
                controller.setSelectionKey(null);
            }
        } catch (Throwable ex) {
        }
    }
}
