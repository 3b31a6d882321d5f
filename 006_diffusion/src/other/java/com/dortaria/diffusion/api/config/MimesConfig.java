package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Interface through which the Mimes configuration
 * may be modified.
 */
public interface MimesConfig extends Config {

    /**
     * Get the server configuration that controls these Mimes.
     */
    @Deprecated
    ServerConfig getServer();

    /**
     * Gets a list of all the configured mimes.
     *
     * @return An immutable list of configured mime configurations.
     */
    List<MimeConfig> getMimes();

    /**
     * Gets the mime configuration for the given extension.
     *
     * @param extension The extension of the mime.
     * @return The configuration for the given mime;
     *         null if a matching mime is not defined.
     */
    MimeConfig getMime(String extension);

    /**
     * Adds a mime property with the specified extension and type.
     * If the specified mime already exists the value will be changed.
     *
     * @param extension The extension of the mime.
     * @param type The type of the mime.
     * @return The configuration for the new mime.
     */
    MimeConfig addMime(String extension, String type)
        throws ConfigException;
}
