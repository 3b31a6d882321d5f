package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * Interface for a multiplexer that can process messages for recipients.
 */
@NotThreadSafe
@MultiplexerOnly
public interface RecipientMultiplexerState extends MultiplexerClientState {

    /**
     * Add a message to be written to this recipient.
     *
     * @param multiplexerState the multiplexer state
     * @param message the message to send
     * @return true if the message was queued
     */
    boolean sendMessage(MultiplexerState multiplexerState, Message message);
}
