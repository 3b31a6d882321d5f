package com.dortaria.diffusion.container;

public interface ServicesContainer {

    /**
     * Add a service component.
     * 
     * @param service
     *            the service component
     */
    void addServiceComponent(Object service);

    /**
     * Instantiate an instance of the class.
     * 
     * @param type
     *            the class type
     * @param className
     *            the class name
     * @param classLoader
     *            the class loader to use
     * @return the instance
     * @throws InstantiateInstanceException
     *             if the instance cannot be created
     */
    <T> T instantiate(Class<T> type, String className, ClassLoader classLoader) throws InstantiateInstanceException;

}
