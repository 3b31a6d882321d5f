package com.dortaria.diffusion.multiplexer;

/**
 * A {@link MultiplexerEvent} that must be told, through
 * {@link #cancel()}, when the multiplexer stops before handling it.
 *
 * @param <T> the type of multiplexer state the event handles
 */
public interface CancellableMultiplexerEvent<T extends MultiplexerState> extends MultiplexerEvent<T> {

  @Override
  void cancel();
}
