/*
 * Wraps a PicoContainer that holds shared service instances and builds objects by name, injecting
 * their constructors from those services. Instances are registered through `addServiceComponent`.
 * `instantiate` loads a class through the given loader and checks it against the requested type.
 * It then resolves the class in a fresh child container whose parent is the shared one, so
 * constructor arguments come from the registered services.
 */
package com.dortaria.diffusion.container;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.PicoException;
import org.picocontainer.containers.TransientPicoContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PicoContainer-based ServicesContainer.
 */
public class ServicesContainerImpl implements ServicesContainer {

    private final static Logger LOG = LoggerFactory.getLogger(ServicesContainerImpl.class);

    private final MutablePicoContainer services;

    /**
     * Default constructor.
     */
    public ServicesContainerImpl() {
        // Caching means each registered component resolves to one shared instance, and constructor
        // injection fills constructor parameters from components that are already registered.
        this.services = new PicoBuilder()
            .withCaching()
            .withConstructorInjection()
            .build();
    }

    @Override
    public void addServiceComponent(Object instance) {
        // Passing a Class would register a type to be constructed rather than a ready instance, so
        // it is rejected.
        if (instance instanceof Class<?>) {
            throw new IllegalArgumentException("Classes not accepted");
        }

        try {
            services.addComponent(instance);
        } catch (PicoException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public <T> T instantiate(Class<T> interfaceClazz, String className, ClassLoader classLoader)
        throws InstantiateInstanceException {

        Class<?> clazz;
        try {
            // The class is loaded without being initialised. Its static initialisation waits until
            // the child container constructs it.
            clazz = Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new InstantiateInstanceException("Class '" + className + "' not found", e);
        }
        if (!interfaceClazz.isAssignableFrom(clazz)) {
            throw new InstantiateInstanceException(
                clazz.getName() + " does not implement " + interfaceClazz.getName());
        }

        // The requested class is added to a new child for each call, so it is never registered in
        // the shared services container.
        TransientPicoContainer childContainer = new TransientPicoContainer(services);
        try {
            childContainer.addComponent(clazz);
            @SuppressWarnings("unchecked")
            T result = (T) childContainer.getComponent(clazz);
            LOG.debug("Created instance of {}: {}", clazz, result);
            return result;
        } catch (PicoException e) {
            throw new InstantiateInstanceException("Could not create an instance of " + className, e);
        }
    }
}
