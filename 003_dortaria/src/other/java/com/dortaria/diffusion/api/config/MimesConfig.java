package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * MIMES configuration interface.
 *
 */
public interface MimesConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Server configuration.
   */
  public ServerConfig getServer();

  /**
   * Return the list of MIME types.
   *
   * @return The list of MIME types.
   */
  public List<MimeConfig> getMimes();

  /**
   * Return the specified MIME type.
   *
   * @param extension
   *          The extension.
   * @return The MIME type or null if not found.
   */
  public MimeConfig getMime(
    String extension);

  /**
   * Add a MIME type.
   *
   * @param extension
   *          The extension.
   * @param type
   *          The MIME type.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public MimeConfig addMime(
    String extension,
    String type) throws
    ConfigException;
}
