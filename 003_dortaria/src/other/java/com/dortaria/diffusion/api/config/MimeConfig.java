package com.dortaria.diffusion.api.config;

/**
 * MIME type configuration interface.
 *
 */
public interface MimeConfig extends Config {

  /**
   * Return the MIME owner.
   *
   * @return The MIME type configuration.
   */
  public MimesConfig getMimes();

  /**
   * Return the MIME type extension.
   *
   * @return The extension.
   */
  public String getExtension();

  /**
   * Set the MIME type.
   *
   * @param type
   *          The MIME type.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setType(
    String type) throws
    ConfigException;

  /**
   * Return the MIME type.
   *
   * @return The MIME type.
   */
  public String getType();
}
