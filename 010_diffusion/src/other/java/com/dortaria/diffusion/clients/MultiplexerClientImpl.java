/*
 * Moves one client connection's outbound messages from its queue onto its message channel under
 * the multiplexer's control. Messages enter through queueMessage. process, called by the
 * multiplexer, sends only when a channel is attached and idle and the queue has messages, and the
 * channel then pulls messages back through pollNextMessage, prepareToWrite and requeueMessage as
 * its feeder. Channel events return through the listener methods: a partial send is retried
 * through a write selector and a PartialRetryEvent on the multiplexer, and a closed channel closes
 * the client. Nothing can be sent until setMessageChannel attaches a channel, since the field
 * starts null.
 */
package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.clients.ack.ClientAckManagerImpl;
import com.dortaria.diffusion.comms.CommsUtils;
import com.dortaria.diffusion.comms.MessageChannelImpl;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelFeeder;
import com.dortaria.diffusion.io.message.MessageChannelListener;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelSendResultPartial;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.io.nio.WriteSelector;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.multiplexer.BaseMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.MessagingMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.WriteSelectorsManager;
import com.dortaria.diffusion.multiplexer.events.PartialRetryEvent;
import com.dortaria.diffusion.queues.MessageQueueLimitException;
import com.dortaria.diffusion.queues.OutboundMessageQueue;

import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MultiplexerClient implementation.
 *
 *
 */
public class MultiplexerClientImpl
        extends BaseMultiplexerClient
        implements MessagingMultiplexerClient,
                   MessageChannelListener,
                   MessageChannelFeeder {

    private static final Logger LOG = LoggerFactory.getLogger(MultiplexerClientImpl.class);

    private final OutboundMessageQueue messageQueue;
    private final OutboundClientConnection clientConnection;
    /**
     * Null until setMessageChannel is called, and set back to null by cleanup; while null,
     * isReadyToSend is false and no sending happens.
     */
    private MessageChannel messageChannel;

    /**
     * Constructor.
     *
     * @param clientConnection
     *            client connection - must not be null.
     * @param messageQueue
     *            client message queue - must not be null.
     */
    public MultiplexerClientImpl(
        OutboundClientConnection clientConnection,
        OutboundMessageQueue messageQueue) {

        this.clientConnection = clientConnection;
        this.messageQueue = messageQueue;
    }

    @Override
    public final OutboundMessageQueue getMessageQueue() {
        return messageQueue;
    }

    @Override
    public final boolean isReadyToProcess() {
        return isReadyToSend() && messageQueue.hasAvailableMessages();
    }

    private boolean isReadyToSend() {
        // Only a channel in the IDLE state counts as ready; every other state, and a missing
        // channel, means process and queueMessage skip sending.
        return messageChannel != null && messageChannel.getState() == MessageChannelState.IDLE;
    }

    /**
     * Sends messages in the client queue if the client is ready.
     *
     * @see com.dortaria.diffusion.multiplexer.MultiplexerClient#process(com.dortaria.diffusion.multiplexer.Bucket)
     */
    @Override
    public final boolean process(Bucket<MultiplexerClient> toBeProcessedAgain) {
        // The result is true when a send was started, not when messages were written. If the
        // client is still ready after one pass, it goes into the bucket so the multiplexer runs it
        // again later rather than looping here; with a null bucket it is simply left for the next
        // call.
        boolean sentSomeMessages = false;
        if (isReadyToProcess()) {
            sendMessages();
            sentSomeMessages = true;
            if (isReadyToProcess()) {
                if (toBeProcessedAgain != null) {
                    toBeProcessedAgain.add(this);
                }
            }
        }
        return sentSomeMessages;
    }

    /**
     * @see MessageChannel#sendMessages(MessageChannelFeeder)
     * @see #pollNextMessage()
     */
    private void sendMessages() {
        LOG.trace("Sending messages...");

        // The field is read once so the null check and the call use the same channel even if
        // setMessageChannel or cleanup changes the field meanwhile.
        final MessageChannel channel = messageChannel;

        if (channel != null) {
            channel.sendMessages(this);
        }
    }

    @Override
    public final String getIdentity() {
        return clientConnection.getIdentity();
    }

    @Override
    public final boolean queueMessage(Message message, MessagePriority priority) {

        // An unregistered client drops the message and reports false.
        if (isRegistered()) {
            // Any Message that is not a MessageImpl fails here with ClassCastException.
            final MessageImpl messageImpl = (MessageImpl)message;
            // check here if we need to drain message queue
            if (isReadyToSend() && getMessageQueue().isFull()) {
                sendMessages();
            }
            return offerToClientQueue(priority, messageImpl);
        }
        return false;
    }

    private boolean offerToClientQueue(MessagePriority priority, final MessageImpl messageImpl) {
        try {
            return getMessageQueue().queue(messageImpl, priority);
        }
        catch (MessageQueueLimitException ex) {
            // Reaching the queue limit closes the client with MESSAGE_QUEUE_LIMIT_REACHED and no
            // cause, and the message is reported as not queued.
            triggerClose(ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED, null);
            return false;
        }
    }

    @Override
    public final void triggerClose(final ClientCloseReason closeReason, final Throwable ex) {
        if (isRegistered()) {
            // A recoverable reason keeps the channel and queued messages; only a non-recoverable
            // one detaches the channel and clears the queue before the close.
            if (!closeReason.isRecoverable()) {
                cleanup();
            }
            try {
                backgroundInvokeClientClose(closeReason, ex);
            }
            catch (Exception e) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("CLIENTS_FAILED_TO_QUEUE_BACKGROUND_CLOSE"), clientConnection, e);
                }

                // we were unable to close in the background, so will have to do it now
                clientConnection.close(closeReason, ex);
            }
        }
    }

    @Override
    protected void cleanup() {
        // After the base cleanup the listener is removed so this client no longer hears from the
        // channel, then queued messages are discarded.
        super.cleanup();

        if (messageChannel != null) {
            messageChannel.removeListener(this);
            messageChannel = null;
        }
        messageQueue.clear();
    }

    /**
     * Invoke client connection close in the background.
     *
     * @param closeReason
     *            the reason for the close.
     * @param ex
     *            the exception that caused the close.
     * @throws APIException
     *             if there is an API related problem.
     */
    protected void backgroundInvokeClientClose(
        final ClientCloseReason closeReason,
        final Throwable ex) throws APIException {

        final Multiplexer multiplexer = getMultiplexer();

        // With no multiplexer the close runs at once on the calling thread; otherwise it is
        // scheduled with zero delay as a background task.
        if (multiplexer == null) {
            // no multiplexer to schedule on, so close directly
            clientConnection.close(closeReason, ex);
        }
        else {
            multiplexer.scheduleBackgroundTask(new Runnable() {
                @Override
                public void run() {
                    clientConnection.close(closeReason, ex);
                }
            }, 0L);
        }
    }

    @Override
    public ChannelMessage pollNextMessage() {
        return (ChannelMessage) getMessageQueue().poll();
    }

    @Override
    public boolean prepareToWrite(ChannelMessage channelMessage) {
        final MessageImpl message = (MessageImpl)channelMessage;

        boolean write = true;
        // Messages needing acknowledgement are written only if sendAck, given the ack id and this
        // client's identity, returns true; all other messages are always written.
        if (message.isAckRequired()) {
            write = ClientAckManagerImpl.INSTANCE.sendAck(message.getAckId(), clientConnection.getIdentity());
        }

        return write;
    }

    @Override
    public void requeueMessage(ChannelMessage message) {
        // Once the client is unregistered, a message handed back by the channel is not requeued
        // and is lost.
        if (isRegistered()) {
            getMessageQueue().requeue((MessageImpl)message);
        }
    }

    @Override
    public int getCurrentQueueSize() {
        return messageQueue.size();
    }

    @Override
    public int getLargestQueueSize() {
        return messageQueue.getLargestSize();
    }

    @Override
    public String toString() {
        return  "MultiplexerClient[" + clientConnection.getIdentity() + "]";
    }

    @Override
    public void setMessageChannel(MessageChannel newChannel) {
        // Compared by identity, so setting the same channel twice adds no second listener; the old
        // channel's listener is removed first so its events stop reaching this client.
        if (newChannel != messageChannel) {
            if (messageChannel != null) {
                messageChannel.removeListener(this);
            }
            if (newChannel != null) {
                newChannel.addListener(this);
            }
            messageChannel = newChannel;
        }
    }

    @Override
    public void messageReceived(MessageChannel channel, ChannelMessage message) throws MessageChannelException {
        // No action
    }

    @Override
    public void messageSendComplete(final MessageChannel channel, final MessageChannelSendResult result) {

        // The rest of a partial send waits until the socket is writable or the wait times out.
        // Either way a PartialRetryEvent goes to the multiplexer, so the retry runs on its thread.
        // On failure the channel is closed, as the rest can no longer be sent.
        if (result.isPartial()) {
            LOG.trace("Partial send rescheduled...");

            // Assumes the channel is a MessageChannelImpl; any other type fails with
            // ClassCastException.
            final SocketChannel sc = ((MessageChannelImpl)channel).getChannel().getSocketChannel();

            WriteSelectorsManager.requestNotifyOnWrite(sc, new WriteSelector.WriteSelectorCallbacks() {

                @Override
                public void notifyTimeout() {
                    LOG.trace("Client '{}' timed out when waiting to write ", MultiplexerClientImpl.this);
                    getMultiplexer().enqueueEvent(new PartialRetryEvent(MultiplexerClientImpl.this,
                        channel,
                        (MessageChannelSendResultPartial)result));
                }

                @Override
                public void notifyReady() {
                    getMultiplexer().enqueueEvent(new PartialRetryEvent(MultiplexerClientImpl.this,
                        channel,
                        (MessageChannelSendResultPartial)result));
                }

                @Override
                public void notifyFail(Exception e) {
                    LOG.trace("Write Selector caught exception", e);
                    // The channel close is scheduled on the multiplexer with zero delay rather
                    // than run inside this callback.
                    getMultiplexer().scheduleBackgroundTask(new Runnable() {
                        @Override
                        public void run() {
                            channel.close(MessageChannelClosedReason.WRITE_ERROR, e);
                        }
                    }, 0L);
                }
            });
        }
        else if (!result.hasFailed()) {
            // Only a complete successful send is reported to the throttler; a failed one is
            // skipped, and a partial one waits for its retry.
            messageQueue.getThrottler().writeComplete(result);
        }
    }

    @Override
    public void messageChannelClosed(MessageChannel channel, MessageChannelClosedReason reason, Throwable cause) {
        // A close reported on any other thread is ignored here; on the multiplexer thread the
        // channel's reason is converted to a client close reason and passed to triggerClose.
        if (isMultiplexerThread()) {
            triggerClose(CommsUtils.convertChannelClosedReason(reason), cause);
        }
    }
}
