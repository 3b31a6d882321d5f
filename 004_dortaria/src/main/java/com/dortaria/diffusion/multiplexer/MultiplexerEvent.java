package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * An event that may be enqueued to a {@link Multiplexer}.
 *
 * @param <T> the type of multiplexer state
 */
public interface MultiplexerEvent<T extends MultiplexerState> {

  /**
   * @param multiplexerState that the event has a hold of
   */
  @MultiplexerOnly
  void handleEvent(T multiplexerState);

  /**
   * Called if the {@link Multiplexer} has been stopped instead of processing the event.
   * <p>
   * Implementers should release any resources held by this event. Does nothing by default.
   */
  default void cancel() {
  }
}
