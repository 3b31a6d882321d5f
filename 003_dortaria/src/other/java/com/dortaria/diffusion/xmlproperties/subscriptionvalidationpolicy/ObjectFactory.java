package com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy package.
 * <p>
 * An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package.
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SubscriptionValidationPolicies }
     *
     */
    public SubscriptionValidationPolicies createSubscriptionValidationPolicies() {
        // A JAXBContext built for this package finds its classes through this @XmlRegistry class,
        // so a new type under the package needs a create method here. Each call returns a fresh
        // instance with its lists unset and its attributes null.
        return new SubscriptionValidationPolicies();
    }

    /**
     * Create an instance of {@link Topics }
     *
     */
    public Topics createTopics() {
        return new Topics();
    }

    /**
     * Create an instance of {@link Policy }
     *
     */
    public Policy createPolicy() {
        return new Policy();
    }

    /**
     * Create an instance of {@link Topic }
     *
     */
    public Topic createTopic() {
        return new Topic();
    }

    /**
     * Create an instance of {@link Locale }
     *
     */
    public Locale createLocale() {
        return new Locale();
    }

    /**
     * Create an instance of {@link Addresses }
     *
     */
    public Addresses createAddresses() {
        return new Addresses();
    }

}
