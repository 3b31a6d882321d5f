package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;

import net.jcip.annotations.NotThreadSafe;

/**
 * Interface to define a message recipient capable of receiving messages.
 */
@NotThreadSafe
@MultiplexerOnly
public interface RecipientMultiplexerState extends MultiplexerClientState {

    /**
     * Send a message to the recipient.
     *
     * @param recipientMultiplexerState the multiplexer state.
     * @param message the message.
     * @param priority the priority of the message.
     * @return true if message sent.
     */
    boolean sendMessage(MultiplexerState recipientMultiplexerState, Message message, MessagePriority priority);
}
