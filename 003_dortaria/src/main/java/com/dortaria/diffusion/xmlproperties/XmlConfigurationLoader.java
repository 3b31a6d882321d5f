package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.xmlproperties.builtinschemas.ConfigurationType;

import java.io.File;

/**
 * Utility class to load XML property files.
 * <p>
 * It will search for the named file starting in the following locations:
 * <ol>
 * <li>The properties directory provided on creation.
 * <li>The class path.
 * <li>The current working directory.
 * </ol>
 * <p>
 * Load xml properties.
 */
public interface XmlConfigurationLoader {

    /**
     * Create a configuration of the given type.
     * @param <T> The type to create
     * @param type The type to create
     * @param configurationType The configuration type
     * @param resourceName The name of the configuration resource
     * @return The newly created configuration
     * @throws MissingResourceException if a required resource is missing
     * @throws ConfigException if some other config problem exists
     */
    public abstract <T> T create(
            Class<T> type,
            ConfigurationType configurationType,
            String resourceName) throws MissingResourceException, ConfigException;

    /**
     * Create a configuration of the given type.
     * @param <T> The type to create
     * @param type The type to create
     * @param configurationType The configuration Type
     * @param input The input from which to create the configuration
     * @return The newly created configuration
     * @throws MissingResourceException if a required resource is missing
     * @throws ConfigException if some other config problem exists
     */
    public abstract <T> T create(
            Class<T> type,
            ConfigurationType configurationType,
            File input) throws MissingResourceException, ConfigException;
}
