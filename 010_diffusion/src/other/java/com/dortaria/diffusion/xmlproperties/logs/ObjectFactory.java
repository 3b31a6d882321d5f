package com.dortaria.diffusion.xmlproperties.logs;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXBContext.newInstance on this package name looks this class up, and each create method here
 * registers one bound type with the context.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.dortaria.diffusion.xmlproperties.logs
     */
    public ObjectFactory() {

    }

    /**
     * Create an instance of {@link XmlLogDefinition }
     */
    public XmlLogDefinition createXmlLogDefinition() {
        return new XmlLogDefinition();
    }

    /**
     * Create an instance of {@link Logs }
     */
    public Logs createLogs() {
        return new Logs();
    }

}
