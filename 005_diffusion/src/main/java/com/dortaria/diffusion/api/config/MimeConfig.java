package com.dortaria.diffusion.api.config;

/**
 * Configuration of a Mime Mapping.
 *
 */
public interface MimeConfig extends Config {

    /**
     * Get the extension.
     *
     * @return the extension.
     */
    String getExtension();

    /**
     * Set the mime type for this extension.
     *
     * @param mimeType
     *            the new mime type.
     *
     * @throws ConfigException
     *             if an error occurred.
     */
    void setType(String mimeType) throws ConfigException;

    /**
     * Get the mime type for this extension.
     *
     * @return the mime type.
     */
    String getType();

}
