package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Configuration of mime mappings.
 *
 */
public interface MimesConfig extends Config {

    /**
     * Get the current mime definitions.
     *
     * @return read-only copies of the mime definitions.
     */
    List<MimeConfig> getMimes();

    /**
     * Get a mime definition by extension.
     *
     * @param extension
     *            the extension
     *
     * @return the read-only mime definition.
     */
    MimeConfig getMime(String extension);

    /**
     * Add a new mime definition.
     *
     * @param extension
     *            the new extension
     * @param mimeType
     *            the mime type
     *
     * @return the read-only mime definition
     *
     * @throws ConfigException
     *             if the configuration is locked, or a definition with the same extension already exists.
     */
    MimeConfig addMime(String extension, String mimeType) throws ConfigException;

}
