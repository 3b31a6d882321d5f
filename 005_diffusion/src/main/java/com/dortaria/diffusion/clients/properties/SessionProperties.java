package com.dortaria.diffusion.clients.properties;

import com.dortaria.diffusion.clients.Client;

import java.util.Collection;
import java.util.Map;

/**
 * Data structure containing CQEngine-completable session data.
 *
 */
public interface SessionProperties {

    /**
     * @return the associated {@link Client}; may be {@code null} or deregistered
     */
    Client getClient();

    /**
     * Obtain a session property by name.
     *
     * @param property the required property name
     * @return the property value, or {@code null} if not present
     */
    String getProperty(String property);

     /**
     * @param propertyOrTypeKeys a collection of properties to return, or types of properties to return (all user properties or all core properties)
     * @return the list of desired names and their associated values
     */
    Map<String, String> getProperties(Collection<String> propertyOrTypeKeys);

    /**
     * @return an unmodifiable map of properties
     */
    Map<String, String> getAllProperties();


     /**
     * @param propertyOrTypeKeys a collection of properties to exclude, or types of properties to exclude (all user properties or all core properties)
     * @return all properties and their associated values, minus the excluded ones
     */
    Map<String, String> getAllPropertiesExcluding(Collection<String> propertyOrTypeKeys);
}
