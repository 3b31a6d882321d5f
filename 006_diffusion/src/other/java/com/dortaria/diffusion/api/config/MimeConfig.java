package com.dortaria.diffusion.api.config;

/**
 * Interface through which the Mime configuration
 * may be modified.
 */
public interface MimeConfig extends Config {

    /**
     * Get the mimes configuration that this mime property is part of.
     */
    @Deprecated
    MimesConfig getMimes();

    /**
     * Returns the file extension.
     *
     * @return The file extension.
     */
    String getExtension();

    /**
     * Sets the mime type.
     *
     * @param type The type.
     */
    void setType(String type) throws ConfigException;

    /**
     * Get the mime type.
     *
     * @return The type.
     */
    String getType();
}
