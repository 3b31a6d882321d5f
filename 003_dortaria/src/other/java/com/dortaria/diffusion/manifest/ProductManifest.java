package com.dortaria.diffusion.manifest;

/**
 * A simple interface to extract build information about a product.
 */
public interface ProductManifest {

    /**
     * Get the build date.
     *
     * @return A human readable string representing the build date.
     */
    String getBuildDate();
}
