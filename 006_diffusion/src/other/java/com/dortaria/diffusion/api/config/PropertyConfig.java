package com.dortaria.diffusion.api.config;

/**
 * Interface through which the name,type,value triple
 * configuration for properties may be modified.
 */
public interface PropertyConfig extends Config {

    /**
     * Get the configuration that owns this property.
     */
    @Deprecated
    Config getOwner();

    /**
     * Returns the name of the property.
     *
     * @return The name of the property.
     */
    String getName();

    /**
     * Returns the type of the property.
     *
     * @return The type of the property.
     */
    String getType();

    /**
     * Get the value of the property.
     *
     * @return The value of the property.
     */
    String getValue();
}
