package com.dortaria.diffusion.api.config;

/**
 * A Property is a generalized piece of configuration used in HTTP Services (components, hooks) and
 * user libraries. It is stored as Name:Type:Value.
 *
 */
public interface PropertyConfig extends Config {

    /**
     * Get the property name.
     *
     * @return the name of the property.
     */
    String getName();

    /**
     * Get the property type. Note that this may not be a current Class.
     *
     * @return the type of the property.
     */
    String getType();

    /**
     * Get the property value.
     *
     * @return the value of the property.
     */
    String getValue();

}
