package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyLocaleConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The base implementation of a validation policy, which matches clients by
 * address, host name, resolved name and locale.
 *
 */
public abstract class ValidationPolicyConfigImpl extends ConfigImpl implements ValidationPolicyConfig {
	
	/**
	 * The name of the validation policy setting.
	 */
	private final String theName;
	
	/**
	 * The type of the setting.
	 */
	private Type theType = Type.BLACKLIST;
	
	/**
	 * True if the policy is automatic, else false.
	 * By default it is true.
	 */
	private boolean thisIsAutomatic = true;
	
	/**
	 * An ordered set of host names attached to the policy.
	 */
	private final Set<String> theHostNames;
	
	/**
	 * An ordered set of Internet Protocol addresses attached to the policy.
	 */
	private final Set<String> theAddresses;
	
	/**
	 * An ordered set of resolved names attached to the policy.
	 */
	private final Set<String> theResolvedNames;
	
	/**
	 * A optionally empty list of locales.
	 */
	private List<ValidationPolicyLocaleConfig> theLocales;

	
	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the name of the policy
	 * @throws ConfigException
	 *             if the name is invalid
	 */
	public ValidationPolicyConfigImpl(String name) throws ConfigException {
		theName = checkAndTrim("Validation Policy name", name);
		theHostNames = new LinkedHashSet<String>();
		theAddresses = new LinkedHashSet<String>();
		theResolvedNames = new LinkedHashSet<String>();
		// Locales are held in a list, not a set, so the same country and language can be added
		// more than once.
		theLocales = new ArrayList<ValidationPolicyLocaleConfig>();
	}


	/**
	 * @inheritDoc
	 */
	@Override
	public void setLocked(boolean locked) {
		super.setLocked(locked);
		// Locks every attached locale along with the policy. The cast holds because addLocale is
		// the only method that adds to the list, and it only adds ValidationPolicyLocaleConfigImpl
		// instances.
		for (ValidationPolicyLocaleConfig locale : theLocales) {
			((ValidationPolicyLocaleConfigImpl)locale).setLocked(locked);
		}
	}

	/**
	 * @inheritDoc
	 */
	public final String getName() {
		return theName;
	}

	/**
	 * @inheritDoc
	 */
	public final void setType(Type type) {
		// A null type is ignored, keeping the current type, which is BLACKLIST by default.
		if (type != null) {
			theType = type;
		}
	}

	/**
	 * @inheritDoc
	 */
	public final Type getType() {
		return theType;
	}

	/**
	 * @inheritDoc
	 */
	public final void setAutomatic(boolean automatic) {
		thisIsAutomatic = automatic;
	}

	/**
	 * @inheritDoc
	 */
	public final boolean isAutomatic() {
		return thisIsAutomatic;
	}

	/**
	 * @inheritDoc
	 */
	public List<String> getAddresses() {
		return new ArrayList<String>(theAddresses);
	}

	/**
	 * @inheritDoc
	 */
	public boolean addAddress(String address) {
		boolean added = false;
		if (address != null) {
			// Set.add returns false for a duplicate, so this returns true only for a new address.
			// A null address returns false.
			added = theAddresses.add(address);
		}
		return added;
	}

	/**
	 * @inheritDoc
	 */
	public List<String> getHostNames() {
		return new ArrayList<String>(theHostNames);
	}

	/**
	 * @inheritDoc
	 */
	public boolean addHostName(String hostName) {
		boolean added = false;
		if (hostName != null) {
			added = theHostNames.add(hostName);
		}
		return added;
	}

	/**
	 * @inheritDoc
	 */
	public List<String> getResolvedNames() {
		return new ArrayList<String>(theResolvedNames);
	}

	/**
	 * @inheritDoc
	 */
	public boolean addResolvedName(String resolvedName) {
		boolean added = false;
		if (resolvedName != null) {
			added = theResolvedNames.add(resolvedName);
		}
		return added;
	}

	/**
	 * @inheritDoc
	 */
	public boolean hasHostNames() {
		return !theHostNames.isEmpty();
	}

	/**
	 * @inheritDoc
	 */
	public boolean hasResolvedNames() {
		return !theResolvedNames.isEmpty();
	}

	/**
	 * @inheritDoc
	 */
	public void removeAddresses() {
		theAddresses.clear();
	}

	/**
	 * @inheritDoc
	 */
	public void removeHostNames() {
		theHostNames.clear();
	}

	/**
	 * @inheritDoc
	 */
	public void removeResolvedNames() {
		theResolvedNames.clear();
	}
	
	/**
	 * @inheritDoc
	 */
	public final ValidationPolicyLocaleConfig addLocale(String country, String language) throws ConfigException {
		ValidationPolicyLocaleConfig locale = new ValidationPolicyLocaleConfigImpl(this, country, language);
		theLocales.add(locale);
		return locale;
	}

	/**
	 * @inheritDoc
	 */
	public final List<ValidationPolicyLocaleConfig> getLocales() {
		return new ArrayList<ValidationPolicyLocaleConfig>(theLocales);
	}

	/**
	 * @inheritDoc
	 */
	public final void removeLocales() {
		theLocales.clear();
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public final boolean hasLocales() {
		return !theLocales.isEmpty();
	}

	/**
	 * @inheritDoc
	 */
	public final boolean validate(String address, String hostName, String resolvedName, Locale locale) {
		boolean result = getType() == Type.WHITELIST;
		boolean checkDone = false;
		// Categories are tried in the order address, host name, resolved name, locale, and the
		// first match returns at once. A non-null argument counts as checked even if its category
		// has no entries.
		if (address != null) {
			checkDone = true;
			for (String policyAddress : getAddresses()) {
				if (address.matches(policyAddress)) {
					return result;
				}
			}
		}
		if (hostName != null) {
			checkDone = true;
			for (String policyHostName : getHostNames()) {
				if (hostName.matches(policyHostName)) {
					return result;
				}
			}
		}
		if (resolvedName != null) {
			checkDone = true;
			for (String policyResolvedName : getResolvedNames()) {
				if (resolvedName.matches(policyResolvedName)) {
					return result;
				}
			}
		}
		if (locale != null) {
			checkDone = true;
			for (ValidationPolicyLocaleConfig policyLocale : getLocales()) {
				if (localeMatches(locale, policyLocale)) {
					return result;
				}
			}
		}
		// If every argument was null, the client is rejected whatever the type. Otherwise no match
		// gives the opposite answer: a whitelist rejects and a blacklist accepts.
		if (!checkDone) {
			return false;
		}
		return !result;
	}

	/**
	 * Returns true if the policy country and language match the locale.
	 * 
	 * @param locale
	 *            the locale to check
	 * @param policyLocale
	 *            the policy locale
	 * @return true if the country and language match the locale, else false
	 */
	private boolean localeMatches(Locale locale, ValidationPolicyLocaleConfig policyLocale) {
		String policyCountry = policyLocale.getCountry();
		String policyLanguage = policyLocale.getLanguage();
		// A policy country alone matches any language in that country. A policy language alone
		// matches any country. When both are set, both must match. Comparisons ignore case.
		if (policyCountry != null) {
			if (policyCountry.equalsIgnoreCase(locale.getCountry())) {
				if (policyLanguage != null) {
					return policyLanguage.equalsIgnoreCase(locale.getLanguage());
				}
				else {
					return true;
				}
			}
		}
		else {
			return policyLanguage != null && policyLanguage.equalsIgnoreCase(locale.getLanguage());
		}
		return false;
	}

}
