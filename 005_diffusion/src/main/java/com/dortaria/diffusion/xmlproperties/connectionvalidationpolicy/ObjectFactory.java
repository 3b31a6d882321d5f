package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in this package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for this package.
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ConnectionValidationPolicies }
     *
     */
    public ConnectionValidationPolicies createConnectionValidationPolicies() {
        // Each factory method returns a new, empty instance; JAXB finds these through the
        // XmlRegistry annotation.
        return new ConnectionValidationPolicies();
    }

    /**
     * Create an instance of {@link Policy }
     *
     */
    public Policy createPolicy() {
        // A new Policy on every call; no instance is shared.
        return new Policy();
    }

    /**
     * Create an instance of {@link Addresses }
     *
     */
    public Addresses createAddresses() {
        // The lists in a new Addresses are null until their getters are called.
        return new Addresses();
    }

    /**
     * Create an instance of {@link Locale }
     *
     */
    public Locale createLocale() {
        // Country and language are null until set or unmarshalled.
        return new Locale();
    }
}
