/*
 * Links a multiplexer client to a message channel. sendMessage puts messages on the client's
 * outbound queue and queues the client for processing. process then asks the current channel to
 * send, and the channel pulls from this object as its feeder through pollNextMessage and
 * requeueMessage. Send results go to the queue's throttler. Work the channel hands back through
 * the executor adapter, and scheduled wakeups, come back onto the multiplexer thread as events. An
 * error unregisters the client, which detaches it from the channel and clears the queue, and the
 * error is then reported to the callbacks off the multiplexer thread.
 */
package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelFeeder;
import com.dortaria.diffusion.io.message.MessageChannelListener;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.queues.MessageQueueLimitException;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.queues.OutboundMessageQueueNumbers;

import java.util.concurrent.Executor;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Common superclass for implementations of a {@link MultiplexerClient} that use
 * some form of {@link MessageChannel}.
 *
 * @param <T> the type of multiplexer
 */
@NotThreadSafe
public abstract class AbstractMessageChannelMultiplexerClient<T extends Multiplexer>
    extends BaseMultiplexerClient<T>
    implements
      MessageChannelMultiplexerClient,
      MessageChannelMultiplexerState,
      MessageChannelListener<Message>,
      MessageChannelFeeder<Message> {

    private static final Logger LOG = I18nLogger
        .getLogger(AbstractMessageChannelMultiplexerClient.class);

    /**
     * Outbound message queue belonging to this client
     */
    private final OutboundMessageQueue messageQueue;

    /**
     * Adapter to pass executor calls into multiplexer thread
     */
    private final Executor executorAdapter = new MultiplexerExecutor();

    /**
     * MessageChannel associated with this multiplexer client, if any
     */
    @MultiplexerOnly
    private MessageChannel<Message> messageChannel;

    /**
     * Constructor
     *
     * @param multiplexer
     * @param messageQueue
     */
    protected AbstractMessageChannelMultiplexerClient(
        T multiplexer,
        OutboundMessageQueue messageQueue) {

        super(multiplexer);

        this.messageQueue = messageQueue;
    }

    /**
     * @return the callbacks for this client
     */
    protected abstract MessagingMultiplexerClientCallbacks getClientCallbacks();

    /**
     * @see java.lang.Object#toString()
     * @return the string for this object
     */
    @Override
    public String toString() {
        return "MultiplexerClient[" + getClientCallbacks() + "]";
    }

    /**
     * @see com.dortaria.diffusion.queues.OutboundMessageQueueNumbers
     */
    @Override
    public OutboundMessageQueueNumbers getMessageQueueNumbers() {
        // The queue object itself is returned as its numbers view, so callers read the same queue
        // rather than a copy of its figures.
        return messageQueue;
    }

    /**
     * @see com.dortaria.diffusion.multiplexer.MessageChannelMultiplexerClient#getMessageQueue()
     */
    @Override
    @MultiplexerOnly
    public final OutboundMessageQueue getMessageQueue() {
        return messageQueue;
    }

    @MultiplexerOnly
    private final boolean isReadyToProcess() {
        // Processing is worth doing only when there is a ready channel and at least one message
        // for it; process checks this both before and after sending.
        return isReadyToSend() && messageQueue.hasAvailableMessages();
    }

    /**
     * @return true if this client is ready to send messages
     */
    @Override
    @MultiplexerOnly
    public final boolean isReadyToSend() {
        // The field is read once into a local so that the null check and the readiness call use
        // the same channel.
        MessageChannel<?> channel = messageChannel;
        return channel != null && channel.isReadyToSend();
    }

    /**
     * @return true if this client was processed
     */
    @Override
    @MultiplexerOnly
    public final boolean process(
        MultiplexerState multiplexerState,
        long now) {

        // A false result tells the caller nothing was done, for example when no channel is
        // attached or the queue is empty.
        if (!isReadyToProcess()) {
            return false;
        }

        sendMessages(now);

        // If messages remain and the channel is still ready after one send, the client queues
        // itself for another pass instead of looping here.
        if (isReadyToProcess()) {
            multiplexerState.queueForProcessing(this);
        }

        return true;
    }

    /**
     * @param now
     */
    @MultiplexerOnly
    private void sendMessages(long now) {

        LOG.trace("Sending messages...");
        MessageChannel<Message> channel = messageChannel;
        if (channel != null) {
            // The channel pulls messages from this object as its feeder and runs any follow-up
            // work through executorAdapter, which brings that work back onto the multiplexer
            // thread.
            channel.sendMessages(this, now, executorAdapter);
        }
    }

    /**
     * @param multiplexerState
     * @param message
     * @param priority
     * @return true if message sent ok
     */
    @Override
    @MultiplexerOnly
    public final boolean sendMessage(
        MultiplexerState multiplexerState,
        Message message,
        MessagePriority priority) {
        // A message for an unregistered client is not queued; the false result is the only signal.
        if (!isRegistered(multiplexerState)) {
            return false;
        }
        OutboundMessageQueue queue = getMessageQueue();

        // Every message handed in must be a MessageImpl; any other Message implementation fails
        // with ClassCastException here.
        MessageImpl messageImpl = (MessageImpl) message;

        // When the queue is full and the channel can take data, a send is tried first to make
        // room; no time is passed in, so the wall clock is used.
        if (isReadyToSend() && queue.isFull()) {
            sendMessages(System.currentTimeMillis());
        }

        try {
            queue.queue(messageImpl, priority);
            // Queuing the client for processing is what later leads to process and sendMessages
            // draining the queue.
            multiplexerState.queueForProcessing(this);
            return true;
        } catch (MessageQueueLimitException e) {
            // Hitting the queue limit ends the client: onError unregisters it and reports the
            // exception to the callbacks.
            onError(multiplexerState, e);
            return false;
        }
    }

    /**
     * @param multiplexerState
     * @param cause
     */
    @Override
    @MultiplexerOnly
    public final void onError(
        MultiplexerState multiplexerState,
        Throwable cause) {
        // Only a registered client is unregistered and reported; an error for a client that is not
        // registered is ignored.
        if (isRegistered(multiplexerState)) {
            unregister(multiplexerState);
            // Report the error outside the multiplexer thread
            backgroundReportError(cause);
        }
    }

    /**
     * @param cause the error to report
     */
    @MultiplexerOnly
    protected void backgroundReportError(final Throwable cause) {
        // The callbacks are fetched once so that the dispatched task and the fallback report to
        // the same object.
        MessagingMultiplexerClientCallbacks clientCallbacks = getClientCallbacks();
        try {
            dispatchInNonMultiplexerThread(new Runnable() {
                @Override
                public void run() {
                    clientCallbacks.onMultiplexerError(cause);
                }
            });
        } catch (Exception e) {
            // If the task cannot be dispatched, the failure is logged and the error is delivered
            // directly on the current thread, so the callbacks still receive it.
            LOG.error("CLIENTS_FAILED_TO_QUEUE_BACKGROUND_CLOSE",
                clientCallbacks,
                e);
            // Can't use the dispatcher so report directly
            clientCallbacks.onMultiplexerError(cause);
        }
    }

    /**
     * @see com.dortaria.diffusion.multiplexer.BaseMultiplexerClient#doUnregister
     */
    @Override
    @MultiplexerOnly
    protected void doUnregister(MultiplexerState multiplexerState) {

        // Removing this client as a listener before dropping the reference detaches it from the
        // old channel; clearing the queue discards messages that were never sent.
        if (messageChannel != null) {
            messageChannel.removeListener(this);
            messageChannel = null;
        }

        messageQueue.clear();
    }

    /**
     * @see com.dortaria.diffusion.io.message.MessageChannelFeeder#pollNextMessage()
     */
    @Override
    @MultiplexerOnly
    public Message pollNextMessage() {

        // The channel calls this during sendMessages to take the next message to write from the
        // outbound queue.
        return getMessageQueue().poll();
    }

    /**
     * @see com.dortaria.diffusion.io.message.MessageChannelFeeder#prepareToWrite(java.lang.Object)
     */
    @Override
    @MultiplexerOnly
    public boolean prepareToWrite(Message channelMessage) {

        // Nothing to do
        return true;
    }

    /**
     * @see com.dortaria.diffusion.io.message.MessageChannelFeeder#requeueMessage(java.lang.Object)
     */
    @Override
    @MultiplexerOnly
    public void requeueMessage(Message message) {

        // A message the channel takes but does not write is handed back to the outbound queue
        // rather than dropped.
        getMessageQueue().requeue(message);
    }

    @Override
    @MultiplexerOnly
    public void setMessageChannel(MessageChannel<Message> newChannel) {

        // Setting the same channel again does nothing, so this client is never added twice as a
        // listener of one channel; newChannel must not be null because addListener is called on
        // it.
        if (newChannel == messageChannel) {
            return;
        }
        if (messageChannel != null) {
            messageChannel.removeListener(this);
        }
        newChannel.addListener(this);
        messageChannel = newChannel;
    }

    @Override
    @MultiplexerOnly
    public MessageChannel<Message> getMessageChannel() {
        return messageChannel;
    }

    @SuppressWarnings("javadoc")
    @Override
    public void messageReceived(Message channelMessage)
        throws MessageChannelException {
        // NO OP
    }

    @Override
    @MultiplexerOnly
    public final void messageSendComplete(
        SendResult result,
        int bytesQueued,
        int bytesWritten,
        long sendStartTime) {
        // Each write result is passed to the queue's throttler, together with the bytes queued and
        // written and the time the send started.
        messageQueue
            .getThrottler()
            .writeComplete(
                result,
                bytesQueued,
                bytesWritten,
                sendStartTime);
    }

    /**
     *
     * @see com.dortaria.diffusion.io.message.MessageChannelListener#messageChannelClosed(com.dortaria.diffusion.io.message.MessageChannelClosedReason,
     *      java.lang.Throwable)
     */
    @SuppressWarnings("javadoc")
    @Override
    public void messageChannelClosed(
        MessageChannelClosedReason reason,
        Throwable cause) {
        // No Op
    }

    /**
     * the runnables sent to the executor are run in the multiplexer context
     */
    private final class MultiplexerExecutor implements Executor {

        @Override
        public void execute(final Runnable command) {
            // Each command is wrapped in an event so that it runs on the multiplexer thread;
            // afterwards the client queues itself if the command left it with a ready channel and
            // waiting messages.
            enqueueEvent(new AbstractMultiplexerEvent<MultiplexerState>() {

                @Override
                public void handleEvent(MultiplexerState state) {
                    command.run();
                    if (AbstractMessageChannelMultiplexerClient.this
                        .isReadyToProcess()) {
                        state.queueForProcessing(
                            AbstractMessageChannelMultiplexerClient.this);
                    }
                }
            });
        }
    }

    @Override
    public void dispatchInNonMultiplexerThread(Runnable runnable) {
        getMultiplexer().dispatchInNonMultiplexerThread(runnable);
    }

    @Override
    public void scheduleNextWakeup(long delay) {
        // Schedule a background task that enqueues an event to wake the
        // client in the multiplexer thread.
        getMultiplexer().scheduleBackgroundTask(new Runnable() {
            @Override
            public void run() {
                // The background task only enqueues an event, because queueForProcessing needs the
                // MultiplexerState that is handed to events on the multiplexer thread.
                AbstractMessageChannelMultiplexerClient.this.enqueueEvent(
                    new ClientWakeupEvent());
            }
        }, delay);
    }

    @Immutable
    private final class ClientWakeupEvent
        extends
        AbstractMultiplexerEvent<MultiplexerState> {

        @Override
        public void handleEvent(final MultiplexerState state) {
            // A wakeup that arrives after the client has been unregistered is ignored.
            if (AbstractMessageChannelMultiplexerClient.this
                .isRegistered(state)) {
                final MultiplexerClientState client =
                    AbstractMessageChannelMultiplexerClient.this;
                LOG.trace("Waking client '{}'", client);
                state.queueForProcessing(client);
            }
        }
    }
}
