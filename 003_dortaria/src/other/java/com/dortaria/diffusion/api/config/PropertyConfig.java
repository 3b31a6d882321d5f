package com.dortaria.diffusion.api.config;

/**
 * Property configuration interface.
 *
 */
public interface PropertyConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Owner configuration.
   */
  public Config getOwner();

  /**
   * Return the property name.
   *
   * @return The name.
   */
  public String getName();

  /**
   * Return the property type.
   *
   * @return The type.
   */
  public String getType();

  /**
   * Return the property value.
   *
   * @return The value.
   */
  public String getValue();
}
