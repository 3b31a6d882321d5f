package com.dortaria.diffusion.io.nio;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide a Selector that can be used temporarily by one thread.
 * <p>
 * Only provides Selector instances, and takes them back immediately.
 */
final class ThreadTemporarySelector {

    private ThreadTemporarySelector() {
    }

    private static final Logger LOG =
            LoggerFactory.getLogger(ThreadTemporarySelector.class);

    /**
     * One selector per thread, reused across calls. Only a failing one is closed here.
     */
    private static final ThreadLocal<Selector> SELECTORS =
            new ThreadLocal<>();

    /**
     * Return a {@link Selector} that can be used by this thread alone.
     * @return the {@link Selector}
     * @throws IOException when the underlying {@link Selector} cannot be
     *                     opened.
     */
    static Selector getSelector() throws IOException {
        Selector result = SELECTORS.get();
        if (result != null) {
            return result;
        }

        Selector newSelector = Selector.open();
        SELECTORS.set(newSelector);
        return newSelector;
    }

    /**
     * Indicate that a {@link Selector} obtained by {@link #getSelector()} is
     * no longer required by the thread.
     * <p>
     * The selector may not necessarily be the same instance, it may have been
     * closed, or discarded already.
     * @param selector the selector to return
     */
    static void returnSelector(
            Selector selector) {
        try {
            // A selection flushes keys the borrower cancelled, so their channels can be registered
            // again on the next use of this selector.
            selector.selectNow();
            return;
        } catch (ClosedSelectorException e) {
            LOG.trace("Selector closed", e);
        } catch (IOException e) {
            LOG.trace("Discarding temporary selector", e);
            try {
                selector.close();
            } catch (IOException closeFailure) {
                LOG.trace("Selector close failed", closeFailure);
            }
        }
        // A closed or failing selector is forgotten, so the next getSelector opens a fresh one.
        SELECTORS.set(null);
    }
}
