/*
 * On a readable key, clears read interest for that key and runs the key's read task on the
 * attachment's inbound pool, marked as needing a read.
 */
package com.dortaria.diffusion.io.nio;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.Executor;

/**
 * Handles read events from a selector.
 *
 */
public class ReadEventHandler implements SelectorThread.EventHandler {

    private final SelectorRegistrant registrant;

    /**
     *
     * Constructor.
     *
     * @param registrant selector registrant
     */
    public ReadEventHandler(final SelectorRegistrant registrant) {
        this.registrant = registrant;
    }

    @Override
    public void onSelectorStart(final Selector s) {
        // nothing to do
    }

    @Override
    public void onKeySelected(final SelectionKey selectedKey) {

        KeyAttachment attachment = (KeyAttachment) selectedKey.attachment();
        InboundTask task = attachment.getReadTask();
        // Clearing read interest first stops the selector from selecting this key for reading
        // again until read interest is set anew, for example by the registrant's registerForRead.
        registrant.unregisterForRead(selectedKey);
        task.setReadRequired(true);
        executeTask(task, attachment.getInboundThreadPool());
    }

    public final void executeTask(
        final Runnable task,
        final Executor inboundThreadPool) {
        inboundThreadPool.execute(task);
    }

    @Override
    public void onSelectorExit() {
        // nothing to do
    }
}
