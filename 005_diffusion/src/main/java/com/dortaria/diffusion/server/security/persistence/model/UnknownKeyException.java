package com.dortaria.diffusion.server.security.persistence.model;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * A checked exception indicating that an attempt to add a new item to a
 * command script failed because the referenced key does not exist within the
 * script.
 *
 */
public final class UnknownKeyException extends CheckedDiffusionException {

    private static final long serialVersionUID = 5_414_230_832_266_713_278L;

    /**
     * Create an exception instance with the specified message.
     *
     * @param type the type of item being added
     * @param key the key being added
     */
    public UnknownKeyException(String type, String key) {
        // Same message shape as DuplicateKeyException. For example, type "role" and key "x" give
        // "Unknown role 'x'".
        super("Unknown " + type + " '" + key + "'");
    }

}
