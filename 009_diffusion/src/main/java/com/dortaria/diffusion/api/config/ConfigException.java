package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.APIException;

/**
 * A Config Exception is thrown if a configuration value is invalid or missing.
 */
public final class ConfigException extends APIException
{
  private static final long serialVersionUID = 1L;

  /**
   * public constructor for a ConfigException
   *
   * @param s the String that describes the exception
   * @param t a Throwable remembered with the exception
   */
  public ConfigException(String s, Throwable t)
  {
    super(s, t);
  }

  /**
   * public constructor for a ConfigException
   *
   * @param s the String that describes the exception
   */
  public ConfigException(String s)
  {
    super(s);
  }
}
