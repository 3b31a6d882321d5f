package com.dortaria.diffusion.api.config;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * {@link ValidationPolicyConfig} represents a validation policy for diffusion.
 */
public interface ValidationPolicyConfig extends Config {
    
    /**
     * An enumeration detailing the type of validation policy.
     */
    public enum Type {
        /**
         * A white list of rules.
         */
        WHITELIST,
        /**
         * A black list of rules.
         */
        BLACKLIST;

        /**
         * Maps the exact constant name and its lower-case form to the constant. For example,
         * "WHITELIST" and "whitelist" both give WHITELIST, while "WhiteList" has no entry. That is
         * two keys per constant, four entries in all.
         */
        private static final Map<String, Type> theStringToEnum;

        static {
            // Built here, not in the enum constructor, because an enum's constants are created
            // before its static fields are initialised. A constructor touching this map would see
            // null.
            theStringToEnum = new HashMap<String, Type>();
            // Adding a constant needs no other change here, since the loop registers both
            // spellings for every value.
            for (Type lvl : Type.values()) {
                theStringToEnum.put(lvl.toString(), lvl);
                // The lower-case keys of different constants differ, so no put replaces another
                // constant's entry. If a constant name were already lower case, this put would
                // just repeat the one above.
                theStringToEnum.put(lvl.toString().toLowerCase(Locale.ROOT), lvl);
            }
        }

        /**
         * Unlike valueOf, unknown text gives null instead of an IllegalArgumentException. A null
         * symbol also gives null, since HashMap accepts null keys. Callers must handle the null
         * themselves.
         */
        public static Type fromString(String symbol) {
            return theStringToEnum.get(symbol);
        }
    }
    
    /**
     * Returns the name of the policy.
     * 
     * @return the name
     */
    public String getName();
    
    /**
     * Indicates if the policy is a subscription validation policy.
     * 
     * @return <code>true</code> if the policy is a subscription validation policy
     */
    public boolean isSubscription();
    
    /**
     * Indicates if the policy is a connection validation policy.
     * 
     * @return <code>true</code> if the policy is a connection validation policy
     */
    public boolean isConnection();
    
    /**
     * Sets the policy type (whitelist/blacklist).
     * 
     * @param type the policy type
     */
    public void setType(Type type);
    
    /**
     * Returns the policy type (whitelist/blacklist).
     * 
     * @return the policy type
     */
    public Type getType();
    
    /**
     * Sets whether the policy is automatic, which means that it will be applied without any additional configuration in the event that the 
     * publisher has no other policies of the same type configured. This is a convenience utility, and is
     * equivalent to adding a containing publisher entry in the policy.
     * 
     * @param automatic whether the policy is automatic
     */
    public void setAutomatic(boolean automatic);
    
    /**
     * Indicates whether the policy is automatic, which means that it will be applied without any additional configuration in the event that the 
     * publisher has no other policies of the same type configured. This is a convenience utility, and is
     * equivalent to adding a containing publisher entry in the policy.
     * 
     * @return whether the policy is automatic
     */
    public boolean isAutomatic();
    
    /**
     * Returns a list of addresses associated with the policy.
     * 
     * @return the list of addresses
     */
    public List<String> getAddresses();
    
    /**
     * Adds an address to the policy.
     * 
     * @param address the address to verify for the policy
     *  
     * @return <code>true</code> if the address was successfully added
     */
    public boolean addAddress(String address);
    
    /**
     * Removes all addresses from the policy.
     */
    public void removeAddresses();
    
    /**
     * Returns a list of host names associated with the policy.
     * 
     * @return the list of host names
     */
    public List<String> getHostNames();
    
    /**
     * Adds a host name to the policy.
     * 
     * @param hostName the host name to verify for the policy
     *  
     * @return <code>true</code> if the host name was successfully added
     */
    public boolean addHostName(String hostName);
    
    /**
     * Indicates whether the policy has any associated host names.
     * 
     * @return <code>true</code> if the policy has any associated host names
     */
    public boolean hasHostNames();
    
    /**
     * Removes all host names from the policy.
     */
    public void removeHostNames();
    
    /**
     * Returns a list of resolved names associated with the policy.
     * 
     * @return the list of resolved names
     */
    public List<String> getResolvedNames();
    
    /**
     * Adds a resolved name to the policy.
     * 
     * @param resolvedName the resolved name to verify for the policy
     *  
     * @return <code>true</code> if the resolved name was successfully added
     */
    public boolean addResolvedName(String resolvedName);
    
    /**
     * Indicates whether the policy has any associated resolved names.
     * 
     * @return <code>true</code> if the policy has any associated resolved names
     */
    public boolean hasResolvedNames();
    
    /**
     * Removes all resolved names from the policy.
     */
    public void removeResolvedNames();
    
    /**
     * Adds a locale entry in the locale list of the policy.
     * 
     * @param country the ISO country code to which the policy applies
     * @param language the lowercase two-letter ISO-639 language code  to which the policy applies
     * 
     * @return the locale entry.
     * 
     * @throws ConfigException
     */
    public ValidationPolicyLocaleConfig addLocale(String country, String language) throws ConfigException;
    
    /**
     * Returns a list of locale entries associated with the policy.
     * 
     * @return the list of locales.
     */
    public List<ValidationPolicyLocaleConfig> getLocales();
    
    /**
     * Indicates if the policy has any locales defined.
     * 
     * @return <code>true</code> if the policy has any defined locales
     */
    public boolean hasLocales();
    
    /**
     * Removes all locale entries from the policy.
     */
    public void removeLocales();
    
    /**
     * Indicates whether the policy applies to the specified address, host name, resolved name, and locale.
     * 
     * @param address the IP address
     * @param hostName the host name
     * @param resolvedName the resolved name
     * @param locale the locale
     * 
     * @return <code>true</code> if the policy applies to the address, host name, resolved name, and locale
     */
    public boolean validate(String address, String hostName, String resolvedName, Locale locale);
    
}
