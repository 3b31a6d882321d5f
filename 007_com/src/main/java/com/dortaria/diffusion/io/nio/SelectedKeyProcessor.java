package com.dortaria.diffusion.io.nio;

import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

/**
 * Processes the keys that a select of a {@link Selector} has selected. Made
 * by {@link SelectedKeyProcessorFactory}.
 */
@FunctionalInterface
public interface SelectedKeyProcessor {

    /**
     * Process the selected keys of a selector after a select.
     *
     * @param selector the selector
     * @throws ClosedSelectorException if the selector is closed
     */
    void handleKeys(Selector selector) throws ClosedSelectorException;
}
