package com.dortaria.diffusion.api.internal.nio;

import java.nio.channels.SelectionKey;

/**
 * Class to handle a resume request for the connection selector.
 */
public final class APIConnectionSelectorResumeRequest extends APIConnectionSelectorRequest {

    /**
     * Constructor.
     *
     * @param controller
     *            the controller to handle the request.
     */
    public APIConnectionSelectorResumeRequest(NIOConnectionController controller) {
        super(controller);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void execute() {
        // Restores the read interest that the selector loop cleared. A missing or cancelled key is
        // skipped, and errors are ignored.
        try {
            NIOConnectionController controller = getController();
            SelectionKey selectionKey = controller.getSelectionKey();
            if (selectionKey != null && selectionKey.isValid()) {
                selectionKey.interestOps(SelectionKey.OP_READ);
            }
        } catch (Throwable ex) {
        }
    }
}
