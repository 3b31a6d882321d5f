/*
 * Declares the contract for a thread built around a Selector: start takes an EventHandler, whose
 * callbacks receive the selector at start, each selected key, and exit notice, and request passes
 * in a task that receives a Selector.
 */
package com.dortaria.diffusion.io.nio;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

interface SelectorThread {

    interface SelectorTask {
        void run(Selector selector);
    }

    interface EventHandler {
        /**
         * Declared to throw ClosedChannelException, so an implementation can let it escape while
         * the selector starts.
         */
        void onSelectorStart(Selector readSelector) throws ClosedChannelException;
        void onKeySelected(SelectionKey selectionKey) throws CancelledKeyException;
        void onSelectorExit();
    }

    void start(EventHandler eventHandler);
    /**
     * Stops the thread.
     *
     * @param timeout The timeout.
     */
    void stop(long timeout);
    boolean isRunning();

    void request(SelectorTask runnable);
    int getKeyCount();

}
