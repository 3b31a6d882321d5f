package com.dortaria.diffusion.usage.manager;

/**
 * Responsible for managing usage recording and reporting services.
 */
public interface UsageManager {

  /**
   * Start up the usage manager. Will load relevant metrics and periodically trigger snapshot
   * generation.
   */
  void startUp();

  /**
   * Shutdown the usage manager.
   */
  void shutdown();
}
