package com.dortaria.diffusion.multiplexer;

/**
 * A client of a {@link Multiplexer}: something that hands its work to the
 * multiplexer thread as {@link MultiplexerEvent}s.
 */
public interface MultiplexerClient {

    /**
     * Enqueue an event to be handled in the thread of the client's
     * multiplexer.
     *
     * @param e the event
     */
    void enqueueEvent(MultiplexerEvent<?> e);
}
