package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * The state, held in the multiplexer, of a client that sends the messages of
 * an outbound message queue over a message channel.
 */
public interface MessageQueueMultiplexerState extends RecipientMultiplexerState {

    /**
     * Queue a message to send.
     *
     * @param multiplexerState the multiplexer
     * @param message the message
     * @return true if the message was queued
     */
    @MultiplexerOnly
    boolean sendMessage(MultiplexerState multiplexerState, Message message);

    /**
     * Set the message channel that messages are sent over.
     *
     * @param state the multiplexer
     * @param newChannel the channel, or null if there is none
     */
    @MultiplexerOnly
    void setMessageChannel(MultiplexerState state, MessageChannel newChannel);
}
