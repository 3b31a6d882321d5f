package com.dortaria.diffusion.xmlproperties.env;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.dortaria.diffusion.xmlproperties.env package.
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
     * schema derived classes for package:
     * com.dortaria.diffusion.xmlproperties.env
     */
    public ObjectFactory() {
    }

    /**
     * Create a new Env instance.
     *
     * @return The new instance.
     */
    public Env createEnv() {
        // Returns a fresh, empty Env on every call. Nothing is cached, so each caller owns the
        // instance it gets.
        return new Env();
    }

    /**
     * Create a new Property instance.
     *
     * @return The new instance.
     */
    public Property createProperty() {
        // Returns a new Property with no fields set. No instance is shared between calls.
        return new Property();
    }
}
