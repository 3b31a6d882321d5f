package com.dortaria.diffusion.io.nio;

/**
 * Thread exit listener.
 *
 *
 */
public interface ExitListener {

    /**
     * Handler for selector thread exit event.
     *
     * @param readEventHandler the read event handler of the exiting selector
     */
    void onSelectorExit(ReadEventHandler readEventHandler);

}
