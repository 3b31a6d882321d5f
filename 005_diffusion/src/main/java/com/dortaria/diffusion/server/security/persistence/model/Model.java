package com.dortaria.diffusion.server.security.persistence.model;

import com.dortaria.diffusion.server.security.persistence.store.CommandScript;

/**
 * Base for all immutable security model types.
 *
 */
public interface Model extends CommandScript {

    /**
     * Enumeration of store types.
     *
     */
    enum ModelType {
        /** Stores to configure security. */
        SECURITY,

        /** Stores to configure system authentication. */
        SYSTEM_AUTHENTICATION
    }

    /**
     * Returns the type of this store.
     */
    ModelType getType();
}
