package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.internal.config.ClientConfigImpl;

/**
 * Singleton manager class that provides access to the configuration for a single client
 * instance.
 */
public final class ConfigManager {

  // client configuration
  static private RootConfig theConfig = new ClientConfigImpl();

  /**
   * No instances are created; callers use the static getConfig.
   */
  private ConfigManager() {
  }

  /**
   * Return the root configuration.
   */
  public static RootConfig getConfig() {
    // Every call returns the same instance, created when the class loads.
    return theConfig;
  }
 
}
