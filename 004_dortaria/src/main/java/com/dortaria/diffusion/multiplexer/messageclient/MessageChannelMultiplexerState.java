package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * A multiplexer that send messages over a message channel.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public interface MessageChannelMultiplexerState
    extends RecipientMultiplexerState {

    /**
     * Sets the message channel.
     *
     * @param multiplexerState the multiplexer state
     * @param channel the message channel
     */
    void setMessageChannel(MultiplexerState multiplexerState, MessageChannel channel);

    /**
     * @return the outbound message queue
     */
    OutboundMessageQueue getMessageQueue();
}
