package com.dortaria.diffusion.api.config;

/**
 * Validation policy locale configuration interface.
 *
 */
public interface ValidationPolicyLocaleConfig extends Config {

  /**
   * Return the owner configuration reference. This can be null for the default
   * locale.
   *
   * @return Validation policyI.
   */
  public ValidationPolicyConfig getValidationPolicy();

  /**
   * Return the locale country.
   * 
   * @return The country code.
   */
  public String getCountry();

  /**
   * Return the locale language.
   * 
   * @return The language.
   */
  public String getLanguage();
}
