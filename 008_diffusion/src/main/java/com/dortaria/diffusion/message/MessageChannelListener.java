package com.dortaria.diffusion.message;

import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.Immutable;

/**
 * Listener for message channel events.
 *
 */
public interface MessageChannelListener extends MessageConsumer {

    /**
     * The result of attempting to send messages
     */
    enum SendResult {
        /**
         * Passed to messageSendComplete when the queue was emptied by the send.
         */
        QUEUE_DRAINED,
        /**
         * Passed when messages are still queued after the send.
         */
        MESSAGES_PENDING,
        /**
         * Passed when the send was abandoned.
         */
        ABORT,
    }

    /**
     * Update inbound counts. Do not call inboundStatisticsUpdated as this may
     * cause the client to immediately respond with a subscription message.
     *
     * @param messagesCount the number of messages received
     * @param billedCount the billed cost of the messages received
     * @param size the number of bytes received
     */
    @InboundThreadOnly
    void updateInboundStatistics(int messagesCount, int billedCount, int size);

    /**
     * Messages have been sent.
     *
     * @param state the multiplexer state
     * @param result indicates if messages are left in the queue
     * @param messagesCount the number of messages written
     * @param billedMessagesCount the cost of the messages written according to any
     *                            billing addon
     * @param size the number of bytes sent
     * @param timeSinceLastWriteNanos the number of nanoseconds since the last message channel write attempt (used
     *                                to track steady-state accuracy)
     */
    @MultiplexerOnly
    void messageSendComplete(MultiplexerState state, SendResult result, int messagesCount, int billedMessagesCount, int size, long timeSinceLastWriteNanos);

    /**
     * The message channel has been closed.
     *
     * @param messageChannel the channel
     * @param reason
     * @param cause the possible underlying cause, may be {@code null}
     */
    void messageChannelClosed(MessageChannel messageChannel, MessageChannelClosedReason reason, Throwable cause);

    /**
     * An inbound thread affinity key for this channel. Should uniquely
     * identify this channel.
     *
     * @return an object that uniquely identifies this channel
     */
    Object inboundThreadAffinityKey();

    /**
     * Allows us to remove null checks when using the message channel consumer.
     */
    @Immutable
    class NullMessageChannelListener implements MessageChannelListener {
        /**
         * Null object: every callback is a no-op, so a channel can notify its listener without
         * null checks.
         */
        @Override
        public void messageReceived(Message message) {
        }

        /**
         * Deliberately leaves inbound counts untouched.
         */
        @Override
        public void updateInboundStatistics(int messagesCount, int billedCount, int size) {
        }

        @Override
        public void messageSendComplete(MultiplexerState state, MessageChannelListener.SendResult result, int messagesCount, int billedMessagesCount, int size, long timeSinceLastWriteNanos) {
        }

        @Override
        public void messageChannelClosed(MessageChannel messageChannel, MessageChannelClosedReason reason, Throwable cause) {
        }

        @Override
        public Object inboundThreadAffinityKey() {
            // Each instance is its own key, so two null listeners never share an affinity key.
            return this;
        }
    }

}
