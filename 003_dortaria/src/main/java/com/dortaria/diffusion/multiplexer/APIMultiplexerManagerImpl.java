package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.DiffusionRuntimeException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.internal.config.RootConfigImpl;

import java.util.List;

/**
 * Multiplexer implementation for API publishers.
 * 
 * 
 */
class APIMultiplexerManagerImpl {
  /** The multiplexer manager used for API clients */
  private MultiplexerManager theMultiplexerManager;

  /** Create a new API multiplexer manager */
  APIMultiplexerManagerImpl() {
    RootConfigImpl config = (RootConfigImpl) ConfigManager.getConfig();

    MultiplexerConfig muxConfig = null;

    // go through usual processing to load multiplexer config -
    // check for default multiplexer
    String defaultMux = config.getDefaultMultiplexerDefinition();

    // Lookup order: the named default multiplexer, then the first configured one, then a newly
    // added one.
    if (defaultMux != null) {
      muxConfig = config.getMultiplexer(defaultMux);
    }

    // Also reached when a default name is set but no multiplexer has that name.
    if (muxConfig == null) {
      // use the first defined multiplexer if not
      List<MultiplexerConfig> muxes = config.getMultiplexers();

      if (!muxes.isEmpty()) {
        muxConfig = muxes.get(0);
      }
    }

    // Only reached when no multiplexer is configured at all. The new definition has size 1 and
    // thread priority 9.
    if (muxConfig == null) {
      // create one if not
      try {
        muxConfig = config.addMultiplexer("DefaultMultiplexer");

        muxConfig.setSize(1);

        muxConfig.setThreadPriority(9);
      }
      catch (Exception ex) {
        throw new DiffusionRuntimeException("Unable to create a default multiplexer configuration", ex);
      }
    }

    try {
      // now load the multiplexer
      theMultiplexerManager = new MultiplexerManager("API Multiplexer", muxConfig, false);
    }
    catch (Exception ex) {
      // Failures while loading are rethrown unchecked, so they surface from the constructor.
      throw new DiffusionRuntimeException("Unable to load multiplexer", ex);
    }
  }

  /**
   * Register an API client
   * 
   * @param client
   */
  void registerClient(MultiplexerClient client) {
    theMultiplexerManager.registerClient(client);
  }

  /**
   * This goes through the client's own multiplexer rather than the manager. A client with no
   * multiplexer is already unregistered, and the call does nothing.
   */
  void unregisterClient(MultiplexerClient client) {
    Multiplexer multiplexer = client.getMultiplexer();
    if (multiplexer != null) {
      multiplexer.unregister(client);
    }
  }

  void wakeupMultiplexers() {
    theMultiplexerManager.wakeup();
  }
}
