package com.dortaria.diffusion.xmlproperties.env;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and
 * Java element interface generated in the
 * com.dortaria.diffusion.xmlproperties.env package.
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
     * schema derived classes for package: com.dortaria.diffusion.xmlproperties.env
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Env}
     *
     */
    public Env createEnv() {
        // Listing Env here lets a JAXBContext built from this package name find and bind the
        // class. Each call returns a new instance that is not yet populated.
        return new Env();
    }

    /**
     * Create an instance of {@link Property }
     *
     */
    public Property createProperty() {
        // Property is registered the same way. Without this method, JAXB would not know Property
        // from the package alone.
        return new Property();
    }

}
