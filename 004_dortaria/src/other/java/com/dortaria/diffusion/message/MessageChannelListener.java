package com.dortaria.diffusion.message;

import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.Immutable;

/**
 * All methods called from an inbound thread (socket reading thread)
 *
 * @see InboundThreadOnly
 *
 */
public interface MessageChannelListener {

    /**
     * Called when a Message has been received.
     *
     * @param message
     */
    @InboundThreadOnly
    void messageReceived(InternalMessage message);

    /**
     * @param sendResult
     */
    @MultiplexerOnly
    void messageSendComplete(SendResult sendResult, int numMessagesSent, int numBytesSent, long millisToSend);

    /**
     * Called when {@link MessageChannel}.close() is invoked or the underlying
     * socket is closed, without the listener explicitly requesting that closure.
     *
     * Immediately after this call, there will be no more calls to this listener
     * unless {@link MessageChannel#setListener(MessageChannelListener)} is
     * called again.
     *
     * If null is passed for the Throwable it means a normal disconnection not
     * caused by an error or an exception.
     *
     * @param reason
     * @param cause
     *            may be <code>null</code>.
     */
    void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause);

    /**
     * This method returns an object that should
     * be used to group together MessageChannel instances
     * that should be operated on by the same inbound thread.
     *
     * @return object to use as for inbound thread locking
     */
    Object inboundThreadAffinityKey();

    /**
     * Result of a send.
     */
    enum SendResult {
        /**
         * Queue has been drained of messages.
         */
        QUEUE_DRAINED,
        /**
         * Timeout expired.
         */
        MESSAGES_PENDING,
        /**
         * Exceptional condition requiring abort.
         */
        ABORT
    }

    /**
     * Nothing-doer
     */
    @Immutable
    public final class NullMessageChannelListener implements MessageChannelListener {

        /**
         * Every callback does nothing and the class has no fields, which is why it can be marked
         * Immutable.
         */
        @Override
        public void messageReceived(InternalMessage message) {
            /*
             * Do nothing.
             */
        }

        /**
         * Send results are ignored, ABORT included, so a send failure reported here has no effect.
         */
        @Override
        public void messageSendComplete(SendResult sendResult, int numMessagesSent, int numBytesSent,
            long millisToSend) {
                /*
                 * Do nothing.
                 */
        }

        /**
         * Closure is ignored, so the reason and cause given to this listener go unreported.
         */
        @Override
        public void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
            /*
             * Do nothing.
             */
        }

        @Override
        public Object inboundThreadAffinityKey() {
            // No affinity key is given. Anything that groups channels by this key receives null.
            return null;
        }

    }
}
