package com.dortaria.diffusion.io.nio;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles write readiness events by notifying the waiting write task.
 */
public class WriteEventHandler implements SelectorThread.EventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(WriteEventHandler.class);
    private final SelectorRegistrant registrant;

    /**
     * Constructor
     * 
     * @param registrant
     */
    public WriteEventHandler(SelectorRegistrant registrant) {
        this.registrant = registrant;
    }

    @Override
    public void onSelectorStart(Selector selector) {
        // nothing to do on selector start
    }

    @Override
    public void onKeySelected(SelectionKey eventKey) {
        // Any failure, including a missing or wrong attachment, is logged here rather than
        // escaping into the selector thread. In that case the write task is not notified.
        try {
            // removing the write interest, if it persists , it would cause a continual busy loop
            registrant.unregisterForWrite(eventKey);
            // notify the write task
            WriteSelectorCallbacks notifyEvent = ((KeyAttachment) eventKey.attachment()).getWriteTask();
            LOG.debug("Notifying key is ready: {}", eventKey);
            notifyEvent.notifyReady();
        } catch (Exception e) {
            LOG.warn("Error while handling write event on '{}'", eventKey, e);
        }
    }

    @Override
    public void onSelectorExit() {
        // nothing to do on selector exit
    }

    /**
     * Registers the task to be notified when the channel is ready to write.
     *
     * @param channel the channel to watch
     * @param task the task to notify
     */
    public void notifyOnReadyToWrite(SelectableChannel channel, final WriteSelectorCallbacks task) {
        // The write interest added here is removed on the first selection, so each registration
        // yields at most one readiness notification.
        registrant.registerForWrite(channel, task);
    }
}
