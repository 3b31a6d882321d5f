package com.dortaria.diffusion.multiplexer;

/**
 * Convenience implementation of {@link MultiplexerEvent}.
 *
 * @param <T> type of {@link MultiplexerState} used.
 */
public abstract class AbstractMultiplexerEvent<T extends MultiplexerState> implements MultiplexerEvent<T> {

  /**
   * Holds nothing to release by default; subclasses that hold resources must override this.
   */
  @Override
  public void cancel() {
    // no-op
  }

}
