package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.utils.Bucket;

/**
 * Top level interface for all events that are handled by the
 * multiplexer thread.
 */
public interface MultiplexerEvent {
  /**
   * Handle the event
   *
   * @param multiplexer  The multiplexer this is executing on.
   * @param postProcessingBucket A list of clients that may need post-processing before the next iteration.
   */
  void handleEvent(Multiplexer multiplexer, Bucket<MultiplexerClient> postProcessingBucket);

  /**
   * Should return a copy of the item if supported, or an implementation may throw
   * UnsupportedOperationException where events may not be shared across muxers.
   *
   * @return handled multiplexer event copy
   * @throws com.dortaria.diffusion.api.APIException if the event cannot be duplicated
   */
  MultiplexerEvent duplicate() throws APIException;
}
