/*
 * Supplies configuration data by opening a fresh stream on a URL for each call; any I/O failure,
 * including an absent target, becomes ConfigException rather than MissingResourceException.
 */
package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.config.ConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * {@link ConfigurationSource} from a {@link URL}.
 */
class URLSource implements ConfigurationSource {
    private final URL resource;

    /**
     * Constructor.
     *
     * @param resource
     */
    URLSource(URL resource) {
        this.resource = resource;
    }

    @Override
    public InputStream getInputStream() throws ConfigException {
        try {
            return resource.openStream();
        } catch (IOException e) {
            throw new ConfigException("Failed to load " + resource, e);
        }
    }

    @Override
    public String toString() {
        // Names the source in error and log messages.
        return resource.toString();
    }
}
