package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.multiplexer.messageclient.RecipientMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;

/**
 * A set of outbound replication streams.
 *
 */
public interface OutboundReplicationStreams {

  /**
   * Add a new client to the replication stream.
   *
   * @param multiplexerState the server's multiplexer state.
   * @param clientMultiplexerState the client's multiplexer state.
   */
  void onNewSession(ServerMultiplexerState multiplexerState,
      RecipientMultiplexerState clientMultiplexerState);
}
