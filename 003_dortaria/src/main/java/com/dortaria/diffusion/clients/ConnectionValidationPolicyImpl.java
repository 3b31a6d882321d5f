/*
 * Adapts a connection validation policy configuration to the ConnectionValidationPolicy interface.
 * Validation queries are answered by the configuration, except the per-client check, which the
 * client makes against that configuration. Getters build new XML property objects (addresses,
 * locale) from the configuration's lists, and setters copy such objects back by clearing and
 * refilling the matching lists. Every method reads or changes the one configuration object passed
 * to the constructor, so a change made through a setter is seen by later validation calls and by
 * any other holder of that object. The policy name cannot be changed through this class.
 */
package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyLocaleConfig;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Addresses;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;

/**
 * Implementation for XML Generation of a Connection Validation Policy
 */

public final class ConnectionValidationPolicyImpl implements
        ConnectionValidationPolicy{

    /**
     * The policy configuration object
     */
    private ConnectionValidationPolicyConfig theConfig;

    /**
     * Create the Connection Validation Policy from configuration
     * @param config. The configuration object
     */
    public ConnectionValidationPolicyImpl(ConnectionValidationPolicyConfig config) {
        // The reference is stored, not copied, so later setter calls change the caller's
        // configuration object.
        theConfig = config;
    }
    
    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy#isClientValid(com.dortaria.diffusion.api.publisher.Client)
     */
    @Override
    public boolean isClientValid(Client client) {
        // Validation is done by the client, which is given the whole configuration rather than
        // just its addresses or locales.
        return client.canConnect(theConfig);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ValidationPolicy#isConnectionValid(java.net.InetSocketAddress, java.util.Locale)
     */
    @Override
    public boolean isConnectionValid(InetSocketAddress remoteAddress, Locale remoteLocale) {
        // Both the remote address and the locale are judged by the configuration, so address and
        // locale rules are checked together there.
        return theConfig.isConnectionValid(remoteAddress, remoteLocale);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ValidationPolicy#isRemoteAddressValid(java.lang.String)
     */
    @Override
    public boolean isRemoteAddressValid(String address) {
         // The address arrives as a string, not as a socket address, and the configuration decides
         // what forms it accepts.
         return theConfig.isRemoteAddressValid(address);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ValidationPolicy#hasResolvedNames()
     */
    @Override
    public boolean hasResolvedNames() {
        // Reports whether the configuration holds any resolved names.
        return theConfig.hasResolvedNames();
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ValidationPolicy#getName()
     */
    @Override
    public String getName() {
        return theConfig.getName();
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy#getType()
     */
    @Override
    public String getType() {
        // The enum constant's name is lower-cased, so a constant named ALLOW would come back as
        // "allow".
        return theConfig.getType().name().toLowerCase();
    }
    
    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy#isAutomatic()
     */
    @Override
    public boolean isAutomatic() {
        // Returns the configuration's automatic flag unchanged.
        return theConfig.isAutomatic();
    }
    
    /** 
     * {@inheritDoc}
     * 
     * @see com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy#getAddresses()
     */
    @Override
    public Addresses getAddresses() {
        // A new Addresses object is filled on each call, so adding to its lists does not change
        // the configuration; an empty configuration list leaves the matching list empty.
        Addresses xmlAddresses = new Addresses();
        List<String> addressList = xmlAddresses.getAddresses();
        for(String address : theConfig.getAddresses()) {
            addressList.add(address);
        }
        List<String> hostList = xmlAddresses.getHostnames();
        for(String host : theConfig.getHostNames()) {
            hostList.add(host);
        }
        List<String> resolvedList = xmlAddresses.getResolvedNames();
        for (String resolvedName : theConfig.getResolvedNames()) {
            resolvedList.add(resolvedName);
        }
        return xmlAddresses;
    }
    
    /** 
     * {@inheritDoc}
     * 
     * @see com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy#getLocale()
     */
    @Override
    public com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale getLocale() {
        // Only the first configured locale is returned; with no locales, both country and language
        // are left null.
        com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale xmlLocale =
                new com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale();
        String country = null;
        String language = null;
        if (theConfig.hasLocales()) {              
            ValidationPolicyLocaleConfig locale = (ValidationPolicyLocaleConfig) theConfig.getLocales().get(0);
            country = locale.getCountry();
            language = locale.getLanguage();
        }
        xmlLocale.setCountry(country);
        xmlLocale.setLanguage(language);
        return xmlLocale;
    }
    
    /* 
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        // Don't allow the policy name to be changed
    }
    
    /* 
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy#setType(java.lang.String)
     */
    @Override
    public void setType(String type) {
        // Types that the enum cannot parse are dropped, leaving the current type in place.
        ValidationPolicyConfig.Type policyType = ValidationPolicyConfig.Type.fromString(type);
        if (policyType != null) { // Ignore unrecognised types
            theConfig.setType(policyType);
        }
    }
    
    /* 
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy#setAutomatic(java.lang.Boolean)
     */
    @Override
    public void setAutomatic(Boolean automatic) {
         // The Boolean is passed straight to the configuration.
         theConfig.setAutomatic(automatic);         
    }
    
    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy#setAddresses(com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Addresses)
     */
    @Override
    public void setAddresses(Addresses xmlAddresses) {
        // A null argument leaves all three lists untouched; otherwise each list is replaced in
        // full, so an empty list in the argument clears that category.
        if (xmlAddresses != null) {
            // Clear and reset the addresses
            theConfig.removeAddresses();
            for (String address : xmlAddresses.getAddresses()) {
                theConfig.addAddress(address);
            }
            // Clear and reset the Hostnames
            theConfig.removeHostNames();
            for (String host : xmlAddresses.getHostnames()) {
                theConfig.addHostName(host);
            }
            // Clear and reset the resolvednames
            theConfig.removeResolvedNames();
            for (String resolvedName : xmlAddresses.getResolvedNames()) {
                theConfig.addResolvedName(resolvedName);
            }
        }
    }                        
    
    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ConnectionValidationPolicy#setLocale(com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale)
     */
    @Override
    public void setLocale(com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale xmlLocale) {
        // Existing locales are removed before the new one is added, so if the add throws, the
        // policy is left with no locales and the old ones are not restored.
        if (xmlLocale != null) {
            // Clear and reset the locales
            if (theConfig.hasLocales()) {
                theConfig.removeLocales();
            }
            try {
                theConfig.addLocale(xmlLocale.getCountry(), xmlLocale.getLanguage());
            } catch (ConfigException e) {
                // Invalid locales are ignored
            }
        }
    }    
}
