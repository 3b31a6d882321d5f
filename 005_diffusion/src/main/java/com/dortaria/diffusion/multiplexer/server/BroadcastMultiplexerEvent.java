package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.multiplexer.MultiplexerEvent;

/**
 * Marker interface for events that should be scheduled on all parts of
 * the server.
 *
 */
@FunctionalInterface
public interface BroadcastMultiplexerEvent extends MultiplexerEvent<ServerMultiplexerState> {
    // This is just a marker interface to distinguish between events
    // that are intended for a single multiplexer versus ones for all
}
