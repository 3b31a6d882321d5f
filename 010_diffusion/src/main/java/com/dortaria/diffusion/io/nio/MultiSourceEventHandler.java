/*
 * Fans selector events out to up to three handlers (accept, read and write), skipping any that is
 * unset. A selected key goes to every set handler whose readiness flag it carries, so a key that
 * is both readable and writable reaches the read handler and then the write handler. The handlers
 * are set through setters after construction, and the copy constructor takes over the handlers and
 * exit listeners of another instance. On exit each set handler is told first, then every exit
 * listener receives the read handler.
 */
package com.dortaria.diffusion.io.nio;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles key selections from different sources.
 *
 *
 */
public class MultiSourceEventHandler implements SelectorThread.EventHandler {

    private AcceptEventHandler acceptSelector;
    private ReadEventHandler readSelector;
    private WriteEventHandler writeSelector;
    /**
     * A copy-on-write list lets listeners be added while onSelectorExit iterates it, without a
     * ConcurrentModificationException.
     */
    private final List<ExitListener> exitListeners;

    /**
     * Constructor.
     */
    MultiSourceEventHandler() {
        exitListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Constructor.
     * @param eventHandler event handler.
     */
    MultiSourceEventHandler(final MultiSourceEventHandler eventHandler) {
        // The copy gets its own listener list, so a listener added later to either instance does
        // not reach the other.
        exitListeners = new CopyOnWriteArrayList<>(eventHandler.exitListeners);

        this.writeSelector = eventHandler.writeSelector;
        this.readSelector = eventHandler.readSelector;
        this.acceptSelector = eventHandler.acceptSelector;
    }

    @Override
    public void onSelectorStart(final Selector s)
        throws ClosedChannelException {

        if (readSelector != null) {
            readSelector.onSelectorStart(s);
        }

        if (acceptSelector != null) {
            acceptSelector.onSelectorStart(s);
        }

        if (writeSelector != null) {
            writeSelector.onSelectorStart(s);
        }
    }

    @Override
    public void onKeySelected(final SelectionKey selectedKey)
        throws CancelledKeyException {

        if (selectedKey.isReadable() && readSelector != null) {
            readSelector.onKeySelected(selectedKey);
        }

        if (selectedKey.isAcceptable() && acceptSelector != null) {
            acceptSelector.onKeySelected(selectedKey);
        }

        if (selectedKey.isWritable() && writeSelector != null) {
            writeSelector.onKeySelected(selectedKey);
        }
    }

    @Override
    public void onSelectorExit() {
        if (acceptSelector != null) {
            acceptSelector.onSelectorExit();
        }

        if (readSelector != null) {
            readSelector.onSelectorExit();
        }

        if (writeSelector != null) {
            writeSelector.onSelectorExit();
        }

        // Listeners receive the read handler even when it is null.
        for (ExitListener exitListener : exitListeners) {
            exitListener.onSelectorExit(readSelector);
        }
    }

    public void setAcceptSelector(final AcceptEventHandler acceptSelector) {
        this.acceptSelector = acceptSelector;
    }

    public void setReadSelector(final ReadEventHandler readSelector) {
        this.readSelector = readSelector;
    }

    public void setWriteSelector(final WriteEventHandler writeSelector) {
        this.writeSelector = writeSelector;
    }

    void addExitListener(final ExitListener e) {
        exitListeners.add(e);
    }
}
