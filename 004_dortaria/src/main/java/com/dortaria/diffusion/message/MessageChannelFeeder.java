package com.dortaria.diffusion.message;

import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Generic message channel feeder interface
 *
 */
@MultiplexerOnly
public interface MessageChannelFeeder {

    /**
     * Returns the next message in the queue if present, and the queue is
     * non-empty.
     *
     * @return the next message in the queue or null if the queue is empty
     */
    Message peekMessage();

    /**
     * Remove the next message in the queue if present, and the queue is
     * non-empty (returning the removed message.)
     *
     * @return the removed message or null if the queue is empty
     */
    Message pollMessage();
}
