package com.dortaria.diffusion.xmlproperties.mail;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.dortaria.diffusion.xmlproperties.mail package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dortaria.diffusion.xmlproperties.mail
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link MailServers }
     */
    public MailServers createMailServers() {
        // The registry lets a JAXB context built from this package find the bound classes. Each
        // new bound class in the package needs a create method here.
        return new MailServers();
    }

    /**
     * Create an instance of {@link MailServer }
     */
    public MailServer createMailServer() {
        return new MailServer();
    }
}
