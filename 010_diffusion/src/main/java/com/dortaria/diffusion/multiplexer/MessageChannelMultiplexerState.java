package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.queues.OutboundMessageQueue;

import net.jcip.annotations.NotThreadSafe;

/**
 * Interface to implement state tracking of message transport.
 */
@NotThreadSafe
@MultiplexerOnly
public interface MessageChannelMultiplexerState extends RecipientMultiplexerState {

    /**
     * Set the message channel available to send messages.
     *
     * @param messageChannel the channel to send messages to
     */
    void setMessageChannel(MessageChannel<Message> messageChannel);

    /**
     * @return the message channel that can accept messages for sending
     */
    MessageChannel<Message> getMessageChannel();

    /**
     * @return the outbound message queue
     */
    OutboundMessageQueue getMessageQueue();

    /**
     * @return true if ready to send
     */
    boolean isReadyToSend();

    /**
     * Transport error has occurred.
     *
     * @param multiplexerState the multiplexer state
     * @param error the error
     */
    void onError(MultiplexerState multiplexerState, Throwable error);
}
