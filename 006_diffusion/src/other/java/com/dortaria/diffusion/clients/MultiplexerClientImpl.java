/*
 * Holds one client's outbound queue and message channel for the multiplexer. queueMessage places
 * messages on the OutboundMessageQueue, and process asks the channel to send once the channel is
 * IDLE; the channel then pulls messages back through pollNextMessage and prepareToWrite, since
 * this class is its feeder. The channel reports back through the listener callbacks: a partial
 * write waits on a write selector and is retried as a PartialRetryEvent, a completed write is
 * passed to a buffer-interval throttler, and a channel closure triggers a client close. Two atomic
 * counters track current and largest queue size for statistics; they are adjusted ahead of each
 * queue operation and then resynced from the real queue size.
 */
package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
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
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.WriteSelectorsManager;
import com.dortaria.diffusion.multiplexer.events.PartialRetryEvent;
import com.dortaria.diffusion.queues.MessageQueueLimitException;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.queues.throttling.BufferIntervalThrottler;
import com.dortaria.diffusion.queues.throttling.Throttler;

import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client representation used by the multiplexer.
 *
 */
public class MultiplexerClientImpl extends BaseMultiplexerClient
        implements
            MessagingMultiplexerClient,
            MessageChannelListener,
            MessageChannelFeeder {

    private static final Logger LOG = LoggerFactory.getLogger(MultiplexerClientImpl.class);

    /**
     * Shared with the channel, which drains it through pollNextMessage and puts messages back
     * through requeueMessage.
     */
    private final OutboundMessageQueue messageQueue;
    private final OutboundClientConnection clientConnection;
    /**
     * Keep track of current queue size, needed for stats.
     */
    private final AtomicInteger currentQueueSize = new AtomicInteger();
    /**
     * Keep track of the largest queue size, needed for stats.
     */
    private final AtomicInteger largestQueueSize = new AtomicInteger();

    /**
     * Message channel back to the client.
     */
    private MessageChannel messageChannel;

    /**
     * Constructor.
     * @param clientConnection identifier of the client connection
     * @param messageQueue the queue of messages waiting to be sent to the client.
     */
    public MultiplexerClientImpl(
            OutboundClientConnection clientConnection,
            OutboundMessageQueue messageQueue) {
        this.clientConnection = clientConnection;
        this.messageQueue = messageQueue;
    }

    @Override
    public final OutboundMessageQueue getMessageQueue() {
        return this.messageQueue;
    }

    @Override
    public final boolean isReadyToProcess() {
        // Both checks are needed. process calls this again after sending to decide whether the
        // client should be rescheduled.
        return isReadyToSend()
            && hasMessages();
    }

    private boolean isReadyToSend() {
        // Any state other than IDLE, such as a partial write still pending, blocks a new send.
        return messageChannel != null
            && messageChannel.getState() == MessageChannelState.IDLE;
    }

    @Override
    public final boolean process(Bucket<MultiplexerClient> toBeProcessedAgain) {
        boolean sentSomeMessages = false;
        if (isReadyToProcess()) {
            sendMessages();
            sentSomeMessages = true;
            // If the channel went back to IDLE and messages remain, the client adds itself to the
            // bucket so the multiplexer processes it again. With a null bucket there is no
            // rescheduling.
            if (isReadyToProcess() && toBeProcessedAgain != null) {
                toBeProcessedAgain.add(this);
            }
        }
        // True means a send was started, not that any message was actually written.
        return sentSomeMessages;
    }

    private void sendMessages() {
        LOG.trace("Sending messages...");
        // The field is read once into a local, so cleanupChannel or setMessageChannel setting it
        // to null cannot take effect between the null check and the call.
        MessageChannel channel = messageChannel;
        if (channel != null) {
            channel.sendMessages(this);
        }
    }

    private boolean hasMessages() {
        return getMessageQueue().hasAvailableMessages();
    }

    @Override
    public final String getIdentity() {
        return this.clientConnection.getIdentity();
    }

    @Override
    public final boolean queueMessage(Message message, MessagePriority priority) {
        // After cleanup, or before registration, every message is refused and false is returned.
        if (isRegistered()) {
            final MessageImpl messageImpl = (MessageImpl) message;
            // When the channel is idle and the queue is exactly at its maximum, a send is started
            // first to make room before the offer.
            if (isReadyToSend()) {
                if (isQueueFull()) {
                    sendMessages();
                }
            }
            return offerToClientQueue(priority, messageImpl);
        }
        return false;
    }

    private boolean offerToClientQueue(MessagePriority priority, MessageImpl messageImpl) {
        // The counter is raised before queueing. maxChanged records whether this raised the
        // largest size, so setSizeFromQueue can undo that if the offer fails.
        boolean maxChanged = incrementSize();
        try {
            if (getMessageQueue().queueMessage(messageImpl, priority)) {
                setSizeFromQueue(maxChanged);
                return true;
            } else {
                setSizeFromQueue(maxChanged);
                return false;
            }
        } catch (MessageQueueLimitException ex) {
            // Hitting the queue limit resyncs the counters and then closes the client with
            // MESSAGE_QUEUE_LIMIT_REACHED.
            setSizeFromQueue(maxChanged);
            triggerClose(ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED, null);
            return false;
        }
    }

    private boolean isQueueFull() {
        // Only an exact match with the maximum counts as full.
        return getMessageQueue().size() == getMessageQueue().getMaximumQueueSize();
    }

    @Override
    public final void triggerClose(ClientCloseReason closeReason, Throwable ex) {
        if (isRegistered()) {
            // Only non-recoverable reasons tear down the channel and queue here. Recoverable
            // reasons leave both in place and only request the connection close.
            if (!closeReason.isRecoverable()) {
                cleanup();
            }
            try {
                backgroundInvokeClientClose(closeReason, ex);
            } catch (Exception e) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("CLIENTS_FAILED_TO_QUEUE_BACKGROUND_CLOSE"), //$NON-NLS-1$
                        clientConnection,
                        e);
                }
                // If the background close cannot be queued, the connection is closed on the
                // calling thread instead.
                clientConnection.close(closeReason, ex);
            }
        }
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        // The listener is detached before the queue is cleared, so the channel stops pulling from
        // this client first.
        cleanupChannel();
        cleanupQueue();
    }

    private void cleanupChannel() {
        if (messageChannel != null) {
            messageChannel.removeListener(this);
            messageChannel = null;
        }
    }

    protected void cleanupQueue() {
        messageQueue.clear();
        // largestQueueSize is left unchanged, so the statistics keep the peak reached before
        // cleanup.
        currentQueueSize.set(0);
    }

    /**
     * Invokes the client connection close on a background thread.
     *
     * @param closeReason the reason for closing
     * @param ex the exception cause to record
     * @throws APIException if the close command could not be executed
     */
    protected void backgroundInvokeClientClose(final ClientCloseReason closeReason, final Throwable ex)
            throws APIException {
        ThreadService.getBackgroundThreadPool().execute(new RunnableTask() {
            @Override
            public void run() {
                clientConnection.close(closeReason, ex);
            }
        });
    }

    /**
     * Set size and return if max changed.
     * @param revertMax If we have incremented the size but resetting the size,
     *        we may need to ignore that while checking the max and set the max
     *        based on the actual queue size.
     * @return indication of change
     */
    private boolean setSizeFromQueue(boolean revertMax) {
        int newQueueSize = getMessageQueue().size();
        currentQueueSize.lazySet(newQueueSize);
        int max = largestQueueSize.get();
        // Example: incrementSize took current from 4 to 5 and raised largest from 4 to 5, but the
        // queue still holds 4. With revertMax, max is 4, and since 4 <= 4, largest is set back to
        // 4. If largest were 7 and not raised, max stays 7, the size is 4, and false is returned.
        if (revertMax) {
            max--;
        }
        // Equality also returns true even when the stored value does not change.
        if (max <= newQueueSize) {
            largestQueueSize.lazySet(newQueueSize);
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return indication if max queue size changed
     */
    private boolean incrementSize() {
        // The get and lazySet are two separate steps, so this value is provisional until
        // setSizeFromQueue resyncs it from the queue.
        int newQueueSize = currentQueueSize.get() + 1;
        currentQueueSize.lazySet(newQueueSize);
        if (largestQueueSize.get() < newQueueSize) {
            largestQueueSize.lazySet(newQueueSize);
            return true;
        }
        return false;
    }

    private void decrementSize() {
        currentQueueSize.lazySet(currentQueueSize.get() - 1);
    }


    @Override
    public ChannelMessage pollNextMessage() {
        // The count is lowered before the poll. If the queue turns out to be empty, incrementSize
        // restores it.
        decrementSize();
        MessageImpl message = getMessageQueue().poll();
        if (message == null) {
            incrementSize();
        }
        return message;
    }

    @Override
    public boolean prepareToWrite(ChannelMessage channelMessage) {
        MessageImpl message = (MessageImpl) channelMessage;
        boolean write = true;
        // A message that needs an acknowledgement is registered with the ack manager under its ack
        // id and this client's identity. If sendAck returns false, the channel is told not to
        // write the message.
        if (message.isAckRequired()) {
            write = ClientAckManagerImpl.INSTANCE.sendAck(
                message.getAckId(),
                clientConnection.getIdentity());
        }
        return write;
    }

    @Override
    public void requeueMessage(ChannelMessage message) {
        // Once the client is unregistered, a returned message is dropped rather than put back on
        // the queue.
        if (isRegistered()) {
            incrementSize();
            getMessageQueue().requeue((MessageImpl) message);
        }
    }

    @Override
    public int getCurrentQueueSize() {
        return currentQueueSize.get();
    }

    @Override
    public int getLargestQueueSize() {
        return largestQueueSize.get();
    }

    @Override
    public String toString() {
        return "MultiplexerClient[" + clientConnection.getIdentity() + "]"; //$NON-NLS-1$//$NON-NLS-2$
    }

    @Override
    public void setMessageChannel(MessageChannel newChannel) {
        // Passing the current channel again does nothing, which avoids adding this listener twice.
        // Otherwise the listener moves from the old channel to the new one.
        if (newChannel != messageChannel) {
            if (messageChannel != null) {
                messageChannel.removeListener(this);
            }
            if (newChannel != null) {
                newChannel.addListener(this);
            }
            this.messageChannel = newChannel;
        }
    }

    @Override
    public void messageReceived(MessageChannel channel, ChannelMessage message) throws MessageChannelException {
        // Inbound messages are not handled by the multiplexer
    }

    @Override
    public void messageSendComplete(MessageChannel channel, final MessageChannelSendResult result) {
        // For a partial send, the rest of the write waits until the socket is writable, using the
        // write selector.
        if (result.isPartial()) {
            LOG.trace("Partial send rescheduled...");
            SocketChannel sc = ((MessageChannelImpl) channel).getChannel().getSocketChannel();
            WriteSelectorsManager.requestNotifyOnWrite(sc, new WriteSelector.WriteSelectorCallbacks() {

                @Override
                public void notifyTimeout() {
                    // On timeout, the close is scheduled as a background task with zero delay
                    // rather than run inside the selector callback.
                    getMultiplexer().scheduleBackgroundTask(new RunnableTask() {

                        @Override
                        public void run() {
                            channel.close(MessageChannelClosedReason.WRITE_TIMEOUT, null);
                        }
                    }, 0L);
                }

                @Override
                public void notifyReady() {
                    // Once the socket is writable, the partial result goes back to the multiplexer
                    // as an event, so the write resumes on its event path.
                    getMultiplexer().enqueueEvent(new PartialRetryEvent(
                        MultiplexerClientImpl.this,
                        channel,
                        (MessageChannelSendResultPartial) result));
                }

                @Override
                public void notifyFail(Exception e) {
                    // A selector failure is traced, and the channel is closed as the partial write
                    // can no longer complete.
                    LOG.trace("Write Selector caught exception", e);
                    getMultiplexer().scheduleBackgroundTask(new RunnableTask() {

                        @Override
                        public void run() {
                            channel.close(MessageChannelClosedReason.WRITE_ERROR, e);
                        }
                    }, 0L);
                }
            });
        } else if (!result.hasFailed()) {
            // Only a fully successful send reaches here. Failed results are not passed to the
            // throttler, and only a BUFFER_INTERVAL throttler is notified.
            final Throttler throttler = messageQueue.getThrottler();
            if (throttler != null && throttler.getType() == ClientThrottlerType.BUFFER_INTERVAL) {
                ((BufferIntervalThrottler) throttler).writeComplete(result);
            }
        }
    }

    @Override
    public void messageChannelClosed(MessageChannel channel, MessageChannelClosedReason reason, Throwable cause) {
        // Closure is handled only when the notification arrives on the multiplexer thread.
        // Notifications on other threads are ignored by this listener.
        if (isMultiplexerThread()) {
            triggerClose(CommsUtils.convertChannelClosedReason(reason), cause);
        }
    }
}
