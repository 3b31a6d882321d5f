package com.dortaria.diffusion.container;

public interface ApplicationContainer extends ServicesContainer {

    /**
     * Get the application class loader.
     * 
     * @return the application class loader
     */
    ClassLoader getApplicationClassLoader();

    /**
     * Instantiate an instance of the class.
     * 
     * @param type
     *            the class type
     * @param className
     *            the class name
     * @return the instance
     * @throws InstantiateInstanceException
     *             if the instance cannot be created
     */
    <T> T instantiate(Class<T> type, String className)
            throws InstantiateInstanceException;
}
