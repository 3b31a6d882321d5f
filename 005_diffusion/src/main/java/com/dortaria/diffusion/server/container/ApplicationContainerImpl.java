/*
 * Builds the services container for user application code: the constructor publishes the server
 * configuration, bootstrap properties, licence query and metrics registry as service components,
 * and instantiation by class name goes through the application class loader given at construction.
 */
package com.dortaria.diffusion.server.container;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.container.ServicesContainerImpl;
import com.dortaria.diffusion.licence.LicenceQuery;

import io.prometheus.client.CollectorRegistry;

/**
 * Basic implementation of {@link ApplicationContainer}.
 *
 */
public class ApplicationContainerImpl extends ServicesContainerImpl implements ApplicationContainer {
    /**
     * Fixed at construction; the same loader is returned by getApplicationClassLoader and passed
     * on by instantiate.
     */
    private final ClassLoader classLoader;

    /**
     * Constructor.
     *
     * @param classLoader application classloader
     * @param serverConfig server configuration
     * @param bootstrapConfig bootstrap configuration
     * @param licence the licence reference
     * @param collectorRegistry the metrics registry
     */
    public ApplicationContainerImpl(
        ClassLoader classLoader,
        ServerConfig serverConfig,
        BootstrapConfig bootstrapConfig,
        LicenceQuery licence,
        CollectorRegistry collectorRegistry) {

        this.classLoader = classLoader;

        // Expose server information
        addServiceComponent(serverConfig);
        // Only the bootstrap properties are published, not the bootstrap configuration object
        // itself.
        addServiceComponent(bootstrapConfig.getProperties());
        addServiceComponent(licence);
        addServiceComponent(collectorRegistry);
    }

    @Override
    public ClassLoader getApplicationClassLoader() {
        return classLoader;
    }

    @Override
    public <T> T instantiate(Class<T> interfaceClazz, String className) throws InstantiateInstanceException {
        // Passes the stored loader to the inherited three-argument form, so callers of this
        // overload never choose the loader themselves.
        return instantiate(interfaceClazz, className, classLoader);
    }
}
