/*
 * Adapts a subscription validation policy configuration to the SubscriptionValidationPolicy
 * interface. Topic selectors, addresses, type, automatic flag and locale are read from and written
 * to the one configuration object given to the constructor. The subscription check itself is made
 * by the client against that configuration and the topic. Getters build new XML property or
 * TopicSet objects from the configuration, and setters clear the matching configuration lists
 * before refilling them, skipping entries the configuration rejects. Null arguments to the type,
 * automatic, address and locale setters keep the current values, but a null topic set still clears
 * every topic.
 */
package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyLocaleConfig;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Addresses;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Locale;

/**
 * Implementation for XML Generation of a Subscription Validation Policy
 */

public class SubscriptionValidationPolicyImpl implements
        SubscriptionValidationPolicy {

    /**
     * The policy configuration object
     */
    private final SubscriptionValidationPolicyConfig theConfig;

    /**
     * Create the Subscription Validation Policy from configuration
     * 
     * @param config
     *            The configuration object
     */
    public SubscriptionValidationPolicyImpl(SubscriptionValidationPolicyConfig config) {
        // The configuration is kept by reference, so setter calls here change the caller's object.
        this.theConfig = config;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#getTopics()
     */
    @Override
    public TopicSet getTopics() {
        // A new TopicSet is built from the configuration's topics on each call.
        return new TopicSet(theConfig.getTopics());
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#setTopics(com.dortaria.diffusion.api.topic.TopicSet)
     */
    @Override
    public void setTopics(TopicSet topics) {
        // All topics are removed before the null check, so passing null empties the topic list.
        theConfig.removeAllTopics();
        if(topics != null) {
            for (String topic : topics) {
                try {
                    // Each pattern is added on its own; an invalid one is logged and skipped, so
                    // the rest of the set is still applied.
                    theConfig.addTopic(topic);
                } catch(ConfigException ex) { 
                    Logs.warning("Invalid selector pattern " + topic);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#isSubscriptionValid(com.dortaria.diffusion.api.publisher.Client, com.dortaria.diffusion.api.topic.Topic)
     */
    @Override
    public boolean isSubscriptionValid(Client client, Topic topic) {
        // The client makes the decision, given both this configuration and the topic being
        // subscribed to.
        return client.canSubscribe(theConfig, topic);
    }

    
    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.ValidationPolicy#hasResolvedNames()
     */
    @Override
    public boolean hasResolvedNames() {
        return theConfig.hasResolvedNames();
    }

    /**
     * @return true if this policy also validates child topics
     */
    @Override
    public boolean isValidatingChildren() {
        // Child topics are covered only when the configuration says so.
        return theConfig.isValidatingChildren();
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
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#getType()
     */
    @Override
    public String getType() {
        // The enum constant's name is lower-cased, so a constant named DENY would come back as
        // "deny".
        return theConfig.getType().name().toLowerCase();
    }
    
    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#isAutomatic()
     */
    @Override
    public boolean isAutomatic() {
        return theConfig.isAutomatic();
    }

    /* 
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#getAddresses()
     */
    @Override
    public Addresses getAddresses() {
        // A new Addresses object is filled from the three configuration lists, so changing it
        // later does not affect the configuration.
        Addresses addresses = new Addresses();
        for(String address : theConfig.getAddresses()) {
            addresses.getAddresses().add(address);
        }
        for(String host : theConfig.getHostNames()) {
            addresses.getHostnames().add(host);
        }
        for(String resolved : theConfig.getResolvedNames()) {
            addresses.getResolvedNames().add(resolved);
        }
        return addresses;
    }
    
    /* 
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#getLocale()
     */
    @Override
    public Locale getLocale() {
        // Only the first configured locale is copied; with none, the returned locale keeps its
        // default country and language.
        Locale locale = new Locale();
        if (theConfig.hasLocales()) {
            ValidationPolicyLocaleConfig config = (ValidationPolicyLocaleConfig) theConfig.getLocales().get(0);
            locale.setCountry(config.getCountry());
            locale.setLanguage(config.getLanguage());                
            
        }
        return locale;
    }
    
    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        // Don't allow a policy name to be changed
    }
    
    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#setType(java.lang.String)
     */
    @Override
    public void setType(String type) {
        // A null type is ignored here before parsing, and a type the enum cannot parse is also
        // ignored, so the current type stays.
        if (type != null) {
            ValidationPolicyConfig.Type policyType = ValidationPolicyConfig.Type.fromString(type);
            if (policyType != null) { // Ignore unrecognised types
                theConfig.setType(policyType);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#setAutomatic(java.lang.Boolean)
     */
    @Override
    public void setAutomatic(Boolean automatic) {
        // Null keeps the existing setting rather than clearing it.
        if (automatic != null) { // Don't override existing value
            theConfig.setAutomatic(automatic);         
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#setAddresses(com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Addresses)
     */
    @Override
    public void setAddresses(Addresses xmlAddresses) {
        // A null argument changes nothing; otherwise each of the three lists is replaced in full,
        // and an empty list in the argument clears that category.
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
     * @see com.dortaria.diffusion.api.publisher.SubscriptionValidationPolicy#setLocale(com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Locale)
     */
    @Override
    public void setLocale(Locale xmlLocale) {
        // Existing locales are removed before the new one is added, so a locale rejected by the
        // configuration leaves the policy with no locales at all.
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
