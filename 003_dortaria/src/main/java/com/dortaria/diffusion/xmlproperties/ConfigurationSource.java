package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.config.ConfigException;

import java.io.InputStream;

/**
 * Configuration source.
 *
 */
interface ConfigurationSource {
    /**
     * Open configurationSource for read.
     *
     * @return input stream
     * @throws MissingResourceException
     *             if missing
     * @throws ConfigException
     *             if config exception
     */
    InputStream getInputStream() throws MissingResourceException,
            ConfigException;
}
