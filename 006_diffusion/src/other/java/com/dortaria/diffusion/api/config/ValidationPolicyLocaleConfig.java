package com.dortaria.diffusion.api.config;

/**
 * {@link ValidationPolicyLocaleConfig} represents a locale element that is configured for a connection validation policy within diffusion. It is used to associate the details of locales for which
 * the particular validation policy applies.
 */
public interface ValidationPolicyLocaleConfig extends Config {
    
    /**
     * Returns the validation policy configuration the locale belongs to.
     * 
     * @return the validation policy
     */
    @Deprecated
    public ValidationPolicyConfig getValidationPolicy();
    
    /**
     * Returns the ISO country code to which the policy applies.
     * 
     * @return the ISO country code
     */
    public String getCountry();
    
    /**
     * Returns the lowercase two-letter ISO-639 language code to which the policy applies.
     * 
     * @return the native language of the locale
     */
    public String getLanguage();
    
}
