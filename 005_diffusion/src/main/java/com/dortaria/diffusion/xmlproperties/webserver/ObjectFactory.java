package com.dortaria.diffusion.xmlproperties.webserver;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds the bound classes of this package through these create methods. Each one only calls
 * the no-argument constructor, so the field initializers supply the defaults. A new bound class
 * needs its own method here.
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dortaria.diffusion.xmlproperties.webserver
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link WebServers }
     * 
     */
    public WebServers createWebServers() {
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
     * Create an instance of {@link VirtualHostDefinition }
     * 
     */
    public VirtualHostDefinition createVirtualHostDefinition() {
        return new VirtualHostDefinition();
    }

    /**
     * Create an instance of {@link RealmsDefinition }
     * 
     */
    public RealmsDefinition createRealmsDefinition() {
        return new RealmsDefinition();
    }

    /**
     * Create an instance of {@link RealmDefinition }
     * 
     */
    public RealmDefinition createRealmDefinition() {
        return new RealmDefinition();
    }

    /**
     * Create an instance of {@link RealmUsersDefinition }
     * 
     */
    public RealmUsersDefinition createRealmUsersDefinition() {
        return new RealmUsersDefinition();
    }

    /**
     * Create an instance of {@link RealmUserDefinition }
     * 
     */
    public RealmUserDefinition createRealmUserDefinition() {
        return new RealmUserDefinition();
    }

    /**
     * Create an instance of {@link CacheDefinition }
     * 
     */
    public CacheDefinition createCacheDefinition() {
        // Instances made here start with the same defaults as a cache element with no children:
        // 1024000 bytes, 10240000 bytes and 86400000 ms.
        return new CacheDefinition();
    }

    /**
     * Create an instance of {@link HttpServiceDefinition }
     * 
     */
    public HttpServiceDefinition createHttpServiceDefinition() {
        return new HttpServiceDefinition();
    }

    /**
     * Create an instance of {@link RestServiceDefinition }
     * 
     */
    public RestServiceDefinition createRestServiceDefinition() {
        return new RestServiceDefinition();
    }

    /**
     * Create an instance of {@link RestApis }
     * 
     */
    public RestApis createRestApis() {
        return new RestApis();
    }

    /**
     * Create an instance of {@link RestApi }
     * 
     */
    public RestApi createRestApi() {
        return new RestApi();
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
     * Create an instance of {@link ClientServiceDefinition }
     * 
     */
    public ClientServiceDefinition createClientServiceDefinition() {
        return new ClientServiceDefinition();
    }

}
