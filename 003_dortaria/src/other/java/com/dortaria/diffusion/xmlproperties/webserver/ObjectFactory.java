package com.dortaria.diffusion.xmlproperties.webserver;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.dortaria.diffusion.xmlproperties.webserver package.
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
     * Create an instance of {@link WebServers }
     *
     */
    public WebServers createWebServers() {
        // A JAXBContext created for this package discovers classes through this @XmlRegistry
        // class, so each bound type has a create method here. Each method returns a new instance
        // whose fields hold their initializers, and whose lists are created on first get.
        return new WebServers();
    }

    /**
     * Create an instance of {@link WebServerDefinition }
     *
     */
    public WebServerDefinition createWebServerDefinition() {
        return new WebServerDefinition();
    }

    /**
     * Create an instance of {@link RealmUsersDefinition }
     *
     */
    public RealmUsersDefinition createRealmUsersDefinition() {
        return new RealmUsersDefinition();
    }

    /**
     * Create an instance of {@link CacheDefinition }
     *
     */
    public CacheDefinition createCacheDefinition() {
        // The returned CacheDefinition already carries its size and life-time defaults.
        return new CacheDefinition();
    }

    /**
     * Create an instance of {@link Property }
     *
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link FileServiceDefinition }
     *
     */
    public FileServiceDefinition createFileServiceDefinition() {
        return new FileServiceDefinition();
    }

    /**
     * Create an instance of {@link RealmDefinition }
     *
     */
    public RealmDefinition createRealmDefinition() {
        return new RealmDefinition();
    }

    /**
     * Create an instance of {@link HttpServiceDefinition }
     *
     */
    public HttpServiceDefinition createHttpServiceDefinition() {
        return new HttpServiceDefinition();
    }

    /**
     * Create an instance of {@link RealmsDefinition }
     *
     */
    public RealmsDefinition createRealmsDefinition() {
        return new RealmsDefinition();
    }

    /**
     * Create an instance of {@link ClientServiceDefinition }
     *
     */
    public ClientServiceDefinition createClientServiceDefinition() {
        // The returned instance already carries the message timeout, compression and comet
        // defaults set by its initializers.
        return new ClientServiceDefinition();
    }

    /**
     * Create an instance of {@link VirtualHostDefinition }
     *
     */
    public VirtualHostDefinition createVirtualHostDefinition() {
        return new VirtualHostDefinition();
    }

    /**
     * Create an instance of {@link RealmUserDefinition }
     *
     */
    public RealmUserDefinition createRealmUserDefinition() {
        return new RealmUserDefinition();
    }

}
