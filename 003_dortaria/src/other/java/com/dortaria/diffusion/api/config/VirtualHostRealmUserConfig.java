package com.dortaria.diffusion.api.config;

/**
 * Virtual host realm user configuration.
 *
 */
public interface VirtualHostRealmUserConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Virtual host realm configurationI.
   */
  public VirtualHostRealmConfig getVirtualHostRealm();

  /**
   * Return the name.
   *
   * @return The name.
   */
  public String getName();

  /**
   * Return the password.
   *
   * @return The password.
   */
  public String getPassword();
}
