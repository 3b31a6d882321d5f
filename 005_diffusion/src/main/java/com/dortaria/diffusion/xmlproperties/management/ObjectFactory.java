package com.dortaria.diffusion.xmlproperties.management;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and
 * Java element interface generated in the
 * com.dortaria.diffusion.xmlproperties.management package.
 * <p>An ObjectFactory allows you to programatically construct new instances of
 * the Java representation for XML content. The Java representation of XML
 * content can consist of schema derived interfaces and classes representing
 * the binding of schema type definitions, element declarations and model
 * groups.  Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.dortaria.diffusion.xmlproperties.management
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Management }
     *
     */
    public Management createManagement() {
        // Only Management is a root element in this package. KeyStoreDefinition is created for the
        // nested key-store element.
        return new Management();
    }

    /**
     * Create an instance of {@link KeyStoreDefinition }
     *
     */
    public KeyStoreDefinition createKeyStoreDefinition() {
        // Registering KeyStoreDefinition lets JAXB bind the key-store child, which has no root
        // annotation of its own.
        return new KeyStoreDefinition();
    }

}
