package com.dortaria.diffusion.api.config;

/**
 * Validation policy locale.
 * 
 */
public interface ValidationPolicyLocaleConfig extends Config
{
    /**
     * Get the {@link Locale#getCountry() country}.
     * 
     * @return String
     */
    public String getCountry();

    /**
     * Get the {@link Locale#getLanguage() language}.
     * 
     * @return String
     */
    public String getLanguage();
}
