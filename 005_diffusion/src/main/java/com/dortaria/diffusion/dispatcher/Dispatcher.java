package com.dortaria.diffusion.dispatcher;

/**
 * A dispatcher.
 *
 */
public interface Dispatcher<E> {

    /**
     * Put an event on the dispatch list. Behaviour will vary by implementation.
     *
     * @param event an event.
     */
    void put(E event);
}
