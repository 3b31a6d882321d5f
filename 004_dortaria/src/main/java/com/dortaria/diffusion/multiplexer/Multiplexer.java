package com.dortaria.diffusion.multiplexer;

/**
 * Consumer of {@link MultiplexerEvent}s and {@link MultiplexerClient}s.
 */
public interface Multiplexer {

  /**
   * Add an event to the event queue. Will process ahead of client events or if an implementation decides, during the
   * processing of clients themselves.
   *
   * @param e the {@link MultiplexerEvent} to process
   */
  void enqueueEvent(MultiplexerEvent<?> e);

  /**
   * @param state to test equality to
   * @return true if state represents this {@link Multiplexer}
   */
  boolean isMyState(MultiplexerState state);

  /**
   * Executes the supplied {@link Runnable} in a non-multiplexer thread. If the current thread is a multiplexer
   * thread, then the code will be handed to a scheduler (and executed asynchronously). Otherwise
   * it will be run immediately in the calling thread.
   *
   * @param runnable to run.
   */
  void dispatchInNonMultiplexerThread(Runnable runnable);
}
