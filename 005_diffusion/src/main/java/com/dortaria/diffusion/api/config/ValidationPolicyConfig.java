package com.dortaria.diffusion.api.config;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Validation policy: validate connections before accepting.
 * 
 */
public interface ValidationPolicyConfig extends Config
{
    /**
     * Policy type.
     * 
     */
    public enum Type
    {
        /**
         * Whitelist.
         */
        WHITELIST,

        /**
         * Blacklist.
         */
        BLACKLIST;

        /**
         * Declared before the static block so the map already exists when the block fills it.
         * Moving this below the block would make the block throw a NullPointerException during
         * class initialisation.
         */
        private static final Map<String, Type> STRING_TO_ENUM = new HashMap<String, Type>();

        /**
         * Runs once, after all constants are created, so values() returns every type here.
         */
        static
        {
            for (Type order : values())
            {
                // Registers the exact constant name, e.g. "WHITELIST".
                STRING_TO_ENUM.put(order.toString(), order);
                // Also registers the all lower-case form, e.g. "whitelist". Mixed case such as
                // "Whitelist" is not a key.
                STRING_TO_ENUM.put(order.toString()
                    .toLowerCase(Locale.ROOT), order);
            }
        }

        /**
         * @param symbol
         *            String representation of the type.
         * @return Type
         */
        public static Type fromString(String symbol)
        {
            // Returns null for any string that is not a registered key, including null itself.
            // Callers must handle a null result rather than expect an exception.
            return STRING_TO_ENUM.get(symbol);
        }
    }

    /**
     * Get the name of the policy entry.
     * 
     * @return the name of the policy entry.
     */
    public String getName();

    /**
     * Set the type of the policy entry.
     * 
     * @param type
     *            Type
     */
    public void setType(Type type);

    /**
     * Get the type of the policy entry.
     * 
     * @return the type of the policy entry.
     */
    public Type getType();

    /**
     * Get all defined addresses.
     * 
     * @return List of strings in regex format.
     */
    public List<String> getAddresses();

    /**
     * Add an address to the policy entry.
     * 
     * @param address
     *            String
     * @return boolean
     */
    public boolean addAddress(String address);

    /**
     * Removes all address data from this policy entry.
     */
    public void removeAddresses();

    /**
     * Get all defined host names
     * 
     * @return List of strings in regex format.
     */
    public List<String> getHostNames();

    /**
     * Add a host name to the policy entry.
     * 
     * @param hostName
     *            String
     * @return boolean
     */
    public boolean addHostName(String hostName);

    /**
     * @return whether there are any host name data currently defined in this
     *         policy entry.
     */
    public boolean hasHostNames();

    /**
     * Removes all host name data from this policy entry.
     */
    public void removeHostNames();

    /**
     * Get all defined resolved names
     * 
     * @return List of strings in regex format.
     */
    public List<String> getResolvedNames();

    /**
     * Add a resolved name to the policy entry.
     * 
     * @param resolvedName
     *            String
     * @return boolean
     */
    public boolean addResolvedName(String resolvedName);

    /**
     * @return whether there are any resolved name data currently defined in
     *         this policy entry.
     */
    public boolean hasResolvedNames();

    /**
     * Removes all resolved name data from this policy entry.
     */
    public void removeResolvedNames();

    /**
     * Add locale info.
     * 
     * @param country
     *            the country.
     * @param language
     *            the language.
     * 
     * @return Locale
     * @throws ConfigException
     *             If invalid.
     */
    public ValidationPolicyLocaleConfig addLocale(String country,
        String language) throws ConfigException;

    /**
     * Get all defined locales.
     * 
     * @return List of locale configurations.
     */
    public List<ValidationPolicyLocaleConfig> getLocales();

    /**
     * @return whether there are any locale data currently defined in this
     *         policy entry.
     */
    public boolean hasLocales();

    /**
     * Removes all locale data from this policy entry.
     */
    public void removeLocales();

    /**
     * Validate the specified remote data against this policy entry.
     * 
     * @param remoteAddress
     *            The permanent address of the client.
     * 
     * @param remoteHostName
     *            The host name of the client or null if none should be checked.
     * 
     * @param remoteResolvedName
     *            The resolved host name of the client or null if none should be
     *            checked.
     * 
     * @param remoteLocale
     *            The locale of the client or null if none should be checked.
     * 
     * @return {@code true} if this policy entry is verified. Otherwise
     *         {@code false}.
     */
    public boolean validate(String remoteAddress, String remoteHostName,
        String remoteResolvedName, Locale remoteLocale);
}
