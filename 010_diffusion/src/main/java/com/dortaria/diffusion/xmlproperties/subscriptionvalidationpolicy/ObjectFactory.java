package com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the
 * com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy
 * package.
 * <p>
 * An ObjectFactory allows you to programmatically construct new instances of the
 * Java representation for XML content. Factory methods for each of the classes
 * are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * the classes of package:
     * com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Policy }
     * 
     */
    public Policy createPolicy() {
        // This registry lists the package's bound types for JAXB, and a type left out is unknown
        // to a context built from the package name. Each call returns a new instance with its
        // field initializers.
        return new Policy();
    }

    /**
     * Create an instance of {@link Locale }
     * 
     */
    public Locale createLocale() {
        return new Locale();
    }

    /**
     * Create an instance of {@link SubscriptionValidationPolicies }
     * 
     */
    public SubscriptionValidationPolicies createSubscriptionValidationPolicies() {
        return new SubscriptionValidationPolicies();
    }

    /**
     * Create an instance of {@link Topic }
     * 
     */
    public Topic createTopic() {
        return new Topic();
    }

    /**
     * Create an instance of {@link Addresses }
     * 
     */
    public Addresses createAddresses() {
        return new Addresses();
    }

    /**
     * Create an instance of {@link Topics }
     * 
     */
    public Topics createTopics() {
        return new Topics();
    }

}
