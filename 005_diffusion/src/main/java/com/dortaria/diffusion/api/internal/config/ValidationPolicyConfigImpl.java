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
 * Configuration of a validation policy.
 *
 */
public abstract class ValidationPolicyConfigImpl extends ConfigImpl implements
    ValidationPolicyConfig {

    private final String theName;
    private ValidationPolicyConfig.Type theType;
    /**
     * These sets keep insertion order, so rules are tried in the order they were added and
     * duplicates are dropped.
     */
    private final Set<String> theHostNames;
    private final Set<String> theAddresses;
    private final Set<String> theResolvedNames;
    /**
     * This is a list, so duplicate locales are kept. It is filled only by addLocale, which always
     * creates a ValidationPolicyLocaleConfigImpl, so the cast in setLocked holds.
     */
    private final List<ValidationPolicyLocaleConfig> theLocales;

    /**
     * Constructor.
     *
     * @param name the name of the policy
     * @throws ConfigException if the policy name is not valid
     */
    public ValidationPolicyConfigImpl(String name) throws ConfigException {
        // A new policy is a BLACKLIST until setType changes it.
        theType = ValidationPolicyConfig.Type.BLACKLIST;
        theHostNames = new LinkedHashSet<>();
        theAddresses = new LinkedHashSet<>();
        theResolvedNames = new LinkedHashSet<>();
        theLocales = new ArrayList<>();
        theName = checkAndTrim("Validation Policy name", name);
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);

        // Propagate lock status
        for (ValidationPolicyLocaleConfig locale : theLocales) {
            ((ValidationPolicyLocaleConfigImpl) locale).setLocked(locked);
        }
    }

    @Override
    public final String getName() {
        return theName;
    }

    @Override
    public final void setType(ValidationPolicyConfig.Type type) {
        // A null type is ignored, so the type is never null.
        if (type != null) {
            theType = type;
        }
    }

    @Override
    public final ValidationPolicyConfig.Type getType() {
        return theType;
    }

    @Override
    public List<String> getAddresses() {
        return new ArrayList<>(theAddresses);
    }

    @Override
    public boolean addAddress(String address) {
        // Returns false both for null and for an address that is already present.
        if (address != null) {
            return theAddresses.add(address);
        }
        return false;
    }

    @Override
    public List<String> getHostNames() {
        return new ArrayList<>(theHostNames);
    }

    @Override
    public boolean addHostName(String hostName) {
        if (hostName != null) {
            return theHostNames.add(hostName);
        }
        return false;
    }

    @Override
    public List<String> getResolvedNames() {
        return new ArrayList<>(theResolvedNames);
    }

    @Override
    public boolean addResolvedName(String resolvedName) {
        if (resolvedName != null) {
            return theResolvedNames.add(resolvedName);
        }
        return false;
    }

    @Override
    public boolean hasHostNames() {
        return !theHostNames.isEmpty();
    }

    @Override
    public boolean hasResolvedNames() {
        return !theResolvedNames.isEmpty();
    }

    @Override
    public void removeAddresses() {
        theAddresses.clear();
    }

    @Override
    public void removeHostNames() {
        theHostNames.clear();
    }

    @Override
    public void removeResolvedNames() {
        theResolvedNames.clear();
    }

    @Override
    public final ValidationPolicyLocaleConfig addLocale(
        String country,
        String language
    ) throws ConfigException {

        ValidationPolicyLocaleConfig locale =
            new ValidationPolicyLocaleConfigImpl(country, language);

        theLocales.add(locale);

        return locale;
    }

    @Override
    public final List<ValidationPolicyLocaleConfig> getLocales() {
        return new ArrayList<>(theLocales);
    }

    @Override
    public final void removeLocales() {
        theLocales.clear();
    }

    @Override
    public final boolean hasLocales() {
        return !theLocales.isEmpty();
    }

    @Override
    public final boolean validate(
        String address,
        String hostName,
        String resolvedName,
        Locale locale
    ) {

        boolean result;

        // A WhiteList accepts everything except those values that match rules.
        // A BlackList rejects everything unless values match rules.
        // In BlackList mode, a check result of false means the value is
        // accepted
        result = getType() == ValidationPolicyConfig.Type.WHITELIST;

        // Records whether any non-null value was tested. If all four arguments are null, validate
        // returns false whatever the type.
        boolean checkDone = false;

        // The first matching rule in any category decides the result at once. Later categories are
        // then not examined.
        if (address != null) {
            for (String policyAddress : getAddresses()) {
                if (address.matches(policyAddress)) {
                    return result;
                }
            }

            checkDone = true;
        }

        if (hostName != null) {
            for (String policyHostName : getHostNames()) {
                if (hostName.matches(policyHostName)) {
                    return result;
                }
            }

            checkDone = true;
        }

        if (resolvedName != null) {
            for (String policyResolvedName : getResolvedNames()) {
                if (resolvedName.matches(policyResolvedName)) {
                    return result;
                }
            }

            checkDone = true;
        }

        if (locale != null) {
            for (ValidationPolicyLocaleConfig policyLocale : getLocales()) {
                if (localeMatches(locale, policyLocale)) {
                    return result;
                }
            }

            checkDone = true;
        }

        // This is reached only when nothing matched. If at least one value was tested, BLACKLIST
        // returns true and WHITELIST returns false, which is the opposite of what a match returns.
        return checkDone && !result;
    }

    /**
     * Determines if the given locale matches the policy.
     * <p>
     * A null policy country matches all countries.
     * If no country is defined, then the policy language must match.
     * If neither a country or a language are defined, then there is no match.
     *
     * @param locale the locale of the applicant
     * @param policyLocale the policy to be checked
     * @return true if the locale matches the policy
     */
    private boolean localeMatches(
        Locale locale,
        ValidationPolicyLocaleConfig policyLocale
    ) {

        String policyCountry = policyLocale.getCountry();
        String policyLanguage = policyLocale.getLanguage();

        // Comparisons ignore case, so a policy country "gb" matches a Locale whose country is
        // "GB".
        if (policyCountry != null) {
            // When policy country is defined, it must match the locale country
            if (policyCountry.equalsIgnoreCase(locale.getCountry())) {
                // When policy language is defined, it must match the locale
                // language
                if (policyLanguage != null) {
                    return policyLanguage.equalsIgnoreCase(locale.getLanguage());
                }

                // No policy language, so there is a match
                return true;
            }

            // Policy country does not match locale country so no match
            return false;
        }

        // No policy country, so check policy language
        if (policyLanguage != null) {
            // When policy language is defined, it must match the locale
            // language
            return policyLanguage.equalsIgnoreCase(locale.getLanguage());
        }

        // Neither a country or a language are defined, so there is no match
        return false;
    }
}
