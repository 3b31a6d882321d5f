package com.dortaria.diffusion.api.config;

/**
 * Configuration for API properties.
 */
public interface PropertyConfig
  extends Config {

  /**
   * Returns the name of this property. This identifies the property that the
   * value is associated with.
   * 
   * @return The name of this property.
   */
  public String getName();

  /**
   * Returns the type of this property.
   * 
   * @return The type of this property.
   */
  public String getType();

  /**
   * Returns the configured string value of this property.
   * 
   * @return The value of this property.
   */
  public String getValue();

}
