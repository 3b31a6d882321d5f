package com.dortaria.diffusion.server.security.persistence.model;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * A checked exception indicating that an attempt to add a new item to a
 * command script failed because the key was already in use within the
 * same script.
 *
 */
public final class DuplicateKeyException extends CheckedDiffusionException {

    private static final long serialVersionUID = 5_414_230_832_266_713_278L;

    /**
     * Create an exception instance with the specified message.
     *
     * @param type the type of item being added
     * @param key the key being added
     */
    public DuplicateKeyException(String type, String key) {
        // Builds the message from both arguments. For example, type "role" and key "admin" give
        // "Duplicate role 'admin'".
        super("Duplicate " + type + " '" + key + "'");
    }
}
