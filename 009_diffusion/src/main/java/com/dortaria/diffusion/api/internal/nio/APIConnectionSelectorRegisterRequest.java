package com.dortaria.diffusion.api.internal.nio;

import com.dortaria.diffusion.connection.NIOConnectionChannel;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Class to handle a register request for the connection selector.
 */
public final class APIConnectionSelectorRegisterRequest extends APIConnectionSelectorRequest {

    private Selector theSelector;

    /**
     * Creates an instance of this request.
     *
     * @param selector
     *            the connection selector.
     * @param controller
     *            the controller to register.
     */
    public APIConnectionSelectorRegisterRequest(Selector selector, NIOConnectionController controller) {
        super(controller);
        theSelector = selector;
    }

    /**
     * {@inheritDoc}
     */
    void execute() {
        // Runs on the selector thread. The channel must be non-blocking to register, and the
        // controller is attached so the selector loop can queue it. On failure, no key is set.
        try {
            NIOConnectionController controller = getController();
            NIOConnectionChannel channel = controller.getChannel();
            channel.configureBlocking(false);
            SelectionKey selectionKey = channel.register(theSelector, SelectionKey.OP_READ, controller);
            controller.setSelectionKey(selectionKey);
        } catch (Throwable ex) {
        }
    }
}
