package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyLocaleConfig;

/**
 * The implementation of a locale attached to a validation policy. Country
 * with no language along with language with no country are both supported.
 *
 */
public final class ValidationPolicyLocaleConfigImpl extends ConfigImpl implements ValidationPolicyLocaleConfig {
	
	/**
	 * The validation policy to which this locale is attached.
	 */
	private final ValidationPolicyConfig theOwner;
	private String theCountry = null;
	private String theLanguage = null;

	
	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            the ValidationPolicy to which this Locale is attached
	 * @param country
	 *            the country
	 * @param language
	 *            the language
	 * @throws ConfigException
	 *             if country and language are absent.
	 */
	public ValidationPolicyLocaleConfigImpl(ValidationPolicyConfig owner, String country, String language) throws ConfigException {
		// At least one of the two must be non-null, so localeMatches always has something to
		// compare. Empty strings are not rejected here.
		if (country == null && language == null) {
			throw new ConfigException("Either country or language must be supplied for a locale");
		}
		// Country and language are stored untrimmed; matching compares them ignoring case.
		theOwner = owner;
		theCountry = country;
		theLanguage = language;
	}

	/**
	 * @inheritDoc
	 */
	public ValidationPolicyConfig getValidationPolicy() {
		return theOwner;
	}

	/**
	 * @inheritDoc
	 */
	public String getCountry() {
		return theCountry;
	}
	
	/**
	 * @inheritDoc
	 */
	public String getLanguage() {
		return theLanguage;
	}
	
}
