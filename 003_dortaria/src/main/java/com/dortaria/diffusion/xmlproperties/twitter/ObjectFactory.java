package com.dortaria.diffusion.xmlproperties.twitter;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.dortaria.diffusion.xmlproperties.twitter package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content.
 * The Java representation of XML content can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in
 * this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes
     * for package: com.dortaria.diffusion.xmlproperties.twitter
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Twitter }
     *
     */
    public Twitter createTwitter() {
        // JAXBContext.newInstance with this package name finds the bound classes through this
        // registry, so a new bound class needs a create method here. Only Twitter is a root
        // element, so it is the only type a document can start with.
        return new Twitter();
    }

    /**
     * Create an instance of {@link TwitterDefinition }
     *
     */
    public TwitterDefinition createTwitterDefinition() {
        // This returns a fresh instance with every field null; no defaults are filled in.
        return new TwitterDefinition();
    }

    /**
     * Create an instance of {@link ClientDefinition }
     *
     */
    public ClientDefinition createClientDefinition() {
        return new ClientDefinition();
    }

    /**
     * Create an instance of {@link Backoff }
     *
     */
    public Backoff createBackoff() {
        return new Backoff();
    }

    /**
     * Create an instance of {@link ServerDefinition }
     *
     */
    public ServerDefinition createServerDefinition() {
        return new ServerDefinition();
    }

}
