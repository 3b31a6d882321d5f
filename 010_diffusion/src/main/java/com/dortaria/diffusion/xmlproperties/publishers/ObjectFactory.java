package com.dortaria.diffusion.xmlproperties.publishers;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This registers every bound type in the publishers package. A new bound class there needs a
 * create method here, or a context built from the package name will not know it.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.dortaria.diffusion.xmlproperties.publishers
     */
    public ObjectFactory() {

    }

    /**
     * Create an instance of {@link Server }
     */
    public Server createServer() {
        return new Server();
    }

    /**
     * Create an instance of {@link Launch }
     */
    public Launch createLaunch() {
        return new Launch();
    }

    /**
     * Create an instance of {@link Publishers }
     */
    public Publishers createPublishers() {
        return new Publishers();
    }

    /**
     * Create an instance of {@link Property }
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link WebServer }
     */
    public WebServer createWebServer() {
        return new WebServer();
    }

    /**
     * Create an instance of {@link ServerCredentials }
     */
    public ServerCredentials createServerCredentials() {
        return new ServerCredentials();
    }

    /**
     * Create an instance of {@link PublisherDefinition }
     */
    public PublisherDefinition createPublisherDefinition() {
        return new PublisherDefinition();
    }

}
