package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ValidationPolicyLocaleConfig;

import net.jcip.annotations.Immutable;

/**
 * Configuration of a client connection locale.
 *
 */
@Immutable
public final class ValidationPolicyLocaleConfigImpl extends ConfigImpl implements
    ValidationPolicyLocaleConfig {

    private final String theCountry;
    private final String theLanguage;

    /**
     * Constructor.
     *
     * @param country the locale country
     * @param language the locale language
     * @throws ConfigException if the country and language are null
     */
    public ValidationPolicyLocaleConfigImpl(String country, String language)
        throws ConfigException {
        // At least one part must be set, because localeMatches never matches a locale that has
        // neither. When only one part is null, that part simply does not constrain the match.
        if (country == null && language == null) {
            throw new ConfigException(
                "Either country or language must be supplied for a locale");
        }
        // Values are stored exactly as given. Case is dealt with only when matching.
        theCountry = country;
        theLanguage = language;
    }

    @Override
    public String getCountry() {
        return theCountry;
    }

    @Override
    public String getLanguage() {
        return theLanguage;
    }
}
