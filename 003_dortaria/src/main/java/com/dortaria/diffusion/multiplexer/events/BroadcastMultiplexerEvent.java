package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.api.APIException;

/**
 * Specialisation of {@link MultiplexerEvent} for sending messages.
 *
 */
public interface BroadcastMultiplexerEvent extends MultiplexerEvent {
    /**
     * Duplicate the event.
     * @return A duplicated {@link MultiplexerEvent}
     * @throws APIException if the event cannot be duplicated
     */
    MultiplexerEvent duplicate() throws APIException;
}
