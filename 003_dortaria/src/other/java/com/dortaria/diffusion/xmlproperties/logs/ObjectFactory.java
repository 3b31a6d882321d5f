package com.dortaria.diffusion.xmlproperties.logs;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * class represented by this package.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dortaria.diffusion.xmlproperties.logs
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Logs }
     * 
     */
    public Logs createLogs() {
        // The new instance already holds the initializer defaults.
        return new Logs();
    }

    /**
     * Create an instance of {@link XmlLogDefinition }
     * 
     */
    public XmlLogDefinition createXmlLogDefinition() {
        // The new instance already holds the initializer defaults, but name and logDirectory are
        // null.
        return new XmlLogDefinition();
    }

}
