package com.dortaria.diffusion.xmlproperties.mime;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This registers Mime and Mimes for a JAXBContext built on this package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.dortaria.diffusion.xmlproperties.mime
     */
    public ObjectFactory() {

    }

    /**
     * Create an instance of {@link Mime }
     */
    public Mime createMime() {
        return new Mime();
    }

    /**
     * Create an instance of {@link Mimes }
     */
    public Mimes createMimes() {
        return new Mimes();
    }

}
