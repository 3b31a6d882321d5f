/*
 * Base for multiplexer events that change one messaging client. handleEvent drops the change if
 * the client is no longer attached to the multiplexer handling the event. It can first have the
 * client process its pending work, then calls the subclass's changeClient and, if asked, adds the
 * client to the bucket. A failure in the change is logged as a warning and not passed on to the
 * multiplexer.
 */
package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.MessagingMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Change to {@link MessagingMultiplexerClient}
 *
 */
public abstract class ClientChangeEvent implements MultiplexerEvent {

    private final static Logger LOG = LoggerFactory.getLogger(ClientChangeEvent.class);

    protected final MessagingMultiplexerClient multiplexerClient;

    /**
     * When true, the client is asked to process pending work before changeClient runs, provided it
     * reports itself ready.
     */
    private final boolean sendBeforeChange;

    /**
     * When true, the client goes into the bucket, but only if changeClient returned without
     * throwing.
     */
    private final boolean addToBucket;

    protected ClientChangeEvent(MessagingMultiplexerClient multiplexerClient, boolean sendBeforeChange) {
        this(multiplexerClient, sendBeforeChange, false);
    }

    protected ClientChangeEvent(
            MessagingMultiplexerClient multiplexerClient,
            boolean sendBeforeChange,
            boolean addToBucket) {
        this.multiplexerClient = multiplexerClient;
        this.sendBeforeChange = sendBeforeChange;
        this.addToBucket = addToBucket;
    }

    protected ClientChangeEvent(MessagingMultiplexerClient multiplexerClient) {
        this(multiplexerClient, false, false);
    }

    @Override
    public void handleEvent(Multiplexer theMultiplexer, Bucket<MultiplexerClient> clientBucket) {

        // Identity check: a client detached (null multiplexer) or attached to another multiplexer
        // is skipped, so only the owning multiplexer applies the change.
        if (theMultiplexer != multiplexerClient.getMultiplexer()) {
            // The client has been deactivated. Discard the change
            return;
        }

        if (sendBeforeChange) {
            sendBeforeApplyingChanges();
        }

        try {
            changeClient();
            if (addToBucket) {
                clientBucket.add(multiplexerClient);
            }
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("CLIENTS_EVENT_FAILED_TO_APPLY_CHANGE"), this, e);
            }
        }
    }

    /**
     * Apply the change.
     *
     */
    protected abstract void changeClient() throws DiffusionException;

    /**
     * Only a null multiplexer makes the event droppable; a client attached to a different
     * multiplexer is not dropped here, though handleEvent will still ignore it there.
     */
    public boolean canDrop() {
        // Drop client changes when the client has been deactivated
        return multiplexerClient.getMultiplexer() == null;
    }

    private void sendBeforeApplyingChanges() {
        // If the client is not ready, the change still goes ahead; the skipped send is only logged
        // at debug level.
        if (multiplexerClient.isReadyToProcess()) {
            multiplexerClient.process(null);
        } else {
            LOG.debug("Could not send client messages before applying change: {}", this);
        }
    }
}
