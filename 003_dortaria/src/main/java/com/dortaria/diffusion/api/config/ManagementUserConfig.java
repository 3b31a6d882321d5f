package com.dortaria.diffusion.api.config;

/**
 * Management server user.
 *
 */
public interface ManagementUserConfig {

  /**
   * Return the owner configuration reference.
   *
   * @return The management configuration.
   */
  public ManagementConfig getManagement();

  /**
   * Return the name.
   *
   * @return The name.
   */
  public String getName();

  /**
   * Set the password.
   *
   * @param password
   *          The password.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setPassword(
    String password) throws
    ConfigException;

  /**
   * Return the password.
   *
   * @return The password.
   */
  public String getPassword();

  /**
   * Set the read-only flag.
   *
   * @param readOnly
   *          The read only flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setReadOnly(
    boolean readOnly) throws
    ConfigException;

  /**
   * Return the read only flag.
   *
   * @return The flag.
   */
  public boolean isReadOnly();
}
