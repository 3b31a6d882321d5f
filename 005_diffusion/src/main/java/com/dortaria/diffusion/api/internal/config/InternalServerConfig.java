package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ServerConfig;

import java.util.UUID;

/**
 * The server configuration as the server itself sees it, with the values that
 * are not part of the public configuration API.
 */
public interface InternalServerConfig extends ServerConfig {

    /**
     * @return the unique identifier of this server, which stays the same for
     *         the life of the configuration
     */
    UUID getServerUUID();
}
