package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottler;
import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Internal API for throttling a particular session. Don't
 * expect thread-safety for the methods annotated as
 * multiplexer-threadsafe.
 *
 */
public interface InternalThrottler extends ClientThrottler {


    /**
     * An unthrottled implementation.
     */
    InternalThrottler UNTHROTTLED = new NullThrottler();


    /**
     * @return the type of the throttler
     */
    MessageQueuePolicy.ThrottlerType getThrottlerType();


    /**
     * @return true if the throttler thinks the channel is throttled.
     */
    @MultiplexerOnly
    boolean isThrottled();


    /**
     * Called immediately after a successful write to the underlying transport.
     *
     * @param result the status for the write
     * @param messagesSent the number of messages sent.
     * @param bytesWritten the total number of bytes sent.
     */
    @MultiplexerOnly
    void writeComplete(MessageChannelListener.SendResult result, int messagesSent, int bytesWritten);


    /**
     * Called with each potential message to be added to the next message batch.
     *
     * @param message the candidate message
     * @return true if the throttler will let us add this message to the next
     * batch.
     */
    @MultiplexerOnly
    boolean wantsNextMessage(InternalMessage message);
}
