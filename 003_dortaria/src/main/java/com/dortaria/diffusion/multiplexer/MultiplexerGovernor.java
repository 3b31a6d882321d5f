package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;

/**
 * <p>
 * The MultiplexerGovernor does the following:
 * </p>
 * <ul>
 *   <li>Creates {@link Multiplexer}s from data in the {@link ServerConfig}</li>
 *   <li>Hands off newly created clients to individual multiplexers.</li>
 *   <li>Unregisters clients from their {@link Multiplexer Multiplexers}.</li>
 *   <li>Enqueues events to the client {@link Multiplexer Multiplexers}.</li>
 * </ul>
 */
public final class MultiplexerGovernor {
  /** The implementation */
  private static MultiplexerGovernorImpl theInstance = new MultiplexerGovernorImpl();

  /**
   * SINGLETON *
   */
  private MultiplexerGovernor() {
  }

  /**
   * Kick-starts the MultiplexerGovernor.
   */
  public static void kickstart() {
    // The implementation is created when this class is first initialised, so the multiplexers
    // already exist before any method here runs. The start call below does no further work.
    theInstance.start();
  }

  /**
   * Registers a {@link MultiplexerClient} with one of the client multiplexers.
   *
   * @param aClient the {@link MultiplexerClient} to register
   */
  public static void registerWithClientMutliplexer(final MultiplexerClient aClient) {
    theInstance.registerWithClientMutliplexer(aClient);
  }

  /**
   * Unregisters a {@link MultiplexerClient} from its multiplexer.
   *
   * @param multiplexerClient the {@link MultiplexerClient} to unregister
   */
  public static void unregisterClient(final MultiplexerClient multiplexerClient) {
    theInstance.unregisterClient(multiplexerClient);
  }

  /**
   * Enqueue an event to be handled by the multiplexer.
   *
   * @param event {@link MultiplexerEvent} to be enqueued.
   */
  public static void enqueueEvent(final MultiplexerEvent event) {
    // The event reaches every client multiplexer, not just one, through the manager's fan-out.
    theInstance.enqueueEvent(event);
  }
}
