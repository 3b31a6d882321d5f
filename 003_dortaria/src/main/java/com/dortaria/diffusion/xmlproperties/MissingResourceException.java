/*
 * Signals that a configuration resource could not be found; the loader catches it to carry on when
 * Env.xml is absent.
 */
package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.DiffusionException;

/**
 * Exception reading the configuration files.
 *
 */
public final class MissingResourceException extends DiffusionException {
    private static final long serialVersionUID = 1783309358892442416L;

    /**
     * Constructor.
     *
     * @param string
     */
    MissingResourceException(final String string) {
        super(string);
    }
}
