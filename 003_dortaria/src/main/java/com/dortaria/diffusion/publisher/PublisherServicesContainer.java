package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.DiffusionControllerMBean;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.container.ServicesContainerImpl;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.management.ManagementServiceSupport;
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.diffusion.multiplexer.MultiplexerManager;
import com.dortaria.diffusion.threads.ServerThreadPools;

/**
 * {@link ServicesContainerImpl} for publisher services.
 *
 */
public class PublisherServicesContainer extends ServicesContainerImpl {

    /**
     * Constructor.
     *
     * @param controllerMBean
     *            a reference to the diffusion engine's MBean
     * @param licensor the licensor
     * @param serverConfig
     *            the server configuration
     * @param serverEventManager
     *            The Diffusion server event manager
     * @param topicTree
     *            the {@link TopicTree}
     * @param productManifest
     *            the product manifest
     * @param multiplexerManager
     *            the {@link MultiplexerManager}
     * @param applicationClassLoader
     *            the application class loader
     * @param serverThreadPools
     *            the server thread pools
     * @param management
     *            the management service support
     */
    public PublisherServicesContainer(
            DiffusionControllerMBean controllerMBean,
            Licensor licensor,
            ServerConfig serverConfig,
            ServerEventManager serverEventManager,
            TopicTree topicTree,
            ProductManifest productManifest,
            MultiplexerManager multiplexerManager,
            ClassLoader applicationClassLoader,
            ServerThreadPools serverThreadPools,
            ManagementServiceSupport management) {
        // The constructor only registers its arguments with the container. It keeps no fields and
        // makes no null checks, so later access to these services goes through the container.
        addServiceComponent(controllerMBean);
        addServiceComponent(licensor);
        addServiceComponent(serverConfig);
        addServiceComponent(serverEventManager);
        addServiceComponent(topicTree);
        addServiceComponent(productManifest);
        addServiceComponent(multiplexerManager);
        // The class loader is registered as a component like the other services.
        addServiceComponent(applicationClassLoader);
        addServiceComponent(serverThreadPools);
        addServiceComponent(management);
    }
}
