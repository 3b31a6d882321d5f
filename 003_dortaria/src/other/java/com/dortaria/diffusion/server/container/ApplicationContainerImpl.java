package com.dortaria.diffusion.server.container;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.container.ServicesContainerImpl;

/**
 * ApplicationContainer implementation. Maintains an instance of a class loader to use when instantiating class
 * instances.
 * 
 */
public class ApplicationContainerImpl extends ServicesContainerImpl implements ApplicationContainer {

    private final ClassLoader classLoader;

    /**
     * Create with a class loader to use when instantiating instances.
     * 
     * @param classLoader class loader to use to instantiate classes
     * @param serverConfig server config to add as a service
     */
    public ApplicationContainerImpl(ClassLoader classLoader, ServerConfig serverConfig) {
        // Every instantiate call made through this container resolves classes with this loader.
        this.classLoader = classLoader;
        // The server config and its whois part are both registered as service components of this
        // container.
        addServiceComponent(serverConfig);
        addServiceComponent(serverConfig.getWhois());
    }

    @Override
    public ClassLoader getApplicationClassLoader() {
        return classLoader;
    }

    @Override
    public <T> T instantiate(Class<T> interfaceClazz, String className) throws InstantiateInstanceException {
        // Delegates to the inherited three-argument form, passing the loader held by this
        // container.
        return instantiate(interfaceClazz, className, classLoader);
    }
}
