package com.dortaria.diffusion.manifest;

/**
 * Overall manifest of the product, aggregated from two manifests:
 * <ul>
 * <li>Release information
 * <li>Build information
 * </ul>
 *
 */
public interface ProductManifest {

    /**
     * Get the product name.
     *
     * @return The product name.
     */
    String getProductName();

    /**
     * Get the release string.
     *
     * @return The release string.
     */
    String getReleaseString();

    /**
     * Get the build date.
     *
     * @return A human readable representation of the build date
     */
    String getBuildDate();

    /**
     * Get the code name associated with the release.
     *
     * @return The code name associated with the release. Returns <code>null</code> if code name
     *         is not available
     */
    String getCodeName();

    /**
     * Get the last change list number.
     *
     * @return The last change list number before the build date
     *         as human readable string. Returns <code>null</code> if it cannot be found
     */
    String getChangeList();
}
