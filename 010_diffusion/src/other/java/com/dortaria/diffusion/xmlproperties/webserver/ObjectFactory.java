package com.dortaria.diffusion.xmlproperties.webserver;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the
 * com.dortaria.diffusion.xmlproperties.webserver package.
 * <p>
 * An ObjectFactory allows you to programmatically construct new instances of the
 * Java representation for XML content. Factory methods for each of the classes
 * are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * the classes of package:
     * com.dortaria.diffusion.xmlproperties.webserver
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link RealmUserDefinition }
     * 
     */
    public RealmUserDefinition createRealmUserDefinition() {
        // JAXB reads this registry to find the package's bound types when a context is built from
        // the package name. Keep a factory method here for every bound class in the package.
        return new RealmUserDefinition();
    }

    /**
     * Create an instance of {@link RealmUsersDefinition }
     * 
     */
    public RealmUsersDefinition createRealmUsersDefinition() {
        return new RealmUsersDefinition();
    }

    /**
     * Create an instance of {@link RealmsDefinition }
     * 
     */
    public RealmsDefinition createRealmsDefinition() {
        return new RealmsDefinition();
    }

    /**
     * Create an instance of {@link HttpServiceDefinition }
     * 
     */
    public HttpServiceDefinition createHttpServiceDefinition() {
        return new HttpServiceDefinition();
    }

    /**
     * Create an instance of {@link CacheDefinition }
     * 
     */
    public CacheDefinition createCacheDefinition() {
        // Each method returns a new instance with its field initializers, so a CacheDefinition
        // starts with its size limits and lifetime defaults already set.
        return new CacheDefinition();
    }

    /**
     * Create an instance of {@link ClientServiceDefinition }
     * 
     */
    public ClientServiceDefinition createClientServiceDefinition() {
        return new ClientServiceDefinition();
    }

    /**
     * Create an instance of {@link RealmDefinition }
     * 
     */
    public RealmDefinition createRealmDefinition() {
        return new RealmDefinition();
    }

    /**
     * Create an instance of {@link WebServerDefinition }
     * 
     */
    public WebServerDefinition createWebServerDefinition() {
        return new WebServerDefinition();
    }

    /**
     * Create an instance of {@link FileServiceDefinition }
     * 
     */
    public FileServiceDefinition createFileServiceDefinition() {
        return new FileServiceDefinition();
    }

    /**
     * Create an instance of {@link VirtualHostDefinition }
     * 
     */
    public VirtualHostDefinition createVirtualHostDefinition() {
        return new VirtualHostDefinition();
    }

    /**
     * Create an instance of {@link WebServers }
     * 
     */
    public WebServers createWebServers() {
        return new WebServers();
    }

    /**
     * Create an instance of {@link Property }
     * 
     */
    public Property createProperty() {
        // Property here is this package's own class, distinct from the statistics package's
        // Property that has the same simple name.
        return new Property();
    }

}
