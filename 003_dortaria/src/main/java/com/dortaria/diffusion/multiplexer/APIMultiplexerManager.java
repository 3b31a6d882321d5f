/*
 * Static entry point that passes client registration, unregistration and wakeups to one shared
 * multiplexer implementation, created when this class is initialised.
 */
package com.dortaria.diffusion.multiplexer;

/**
 * Manages API multiplexers
 * 
 */
public class APIMultiplexerManager {
  private APIMultiplexerManager() {
    // no public constructor
  }
  
  /**
   * Built during class initialisation, so a failure to configure or load the multiplexer surfaces
   * on the first use of this class.
   */
  private static APIMultiplexerManagerImpl theInstance = new APIMultiplexerManagerImpl();
  
  public static void registerClient(MultiplexerClient client) {
    theInstance.registerClient(client);
  }
  
  public static void unregisterClient(MultiplexerClient client) {
    theInstance.unregisterClient(client);
  }
  
  public static void wakeupMultiplexers() {
    theInstance.wakeupMultiplexers();
  }
}
