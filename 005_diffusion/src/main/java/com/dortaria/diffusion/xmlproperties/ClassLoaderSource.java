package com.dortaria.diffusion.xmlproperties;

import java.io.InputStream;

/**
 * Abstraction for a source of configuration information.
 *
 */
final class ClassLoaderSource implements ConfigurationSource {

    private final String resourceName;
    private final ClassLoader loader;

    /**
     * Instantiate source, but only if it is available.
     *
     * @param loader a class loader offering to load the resource
     * @param resourceName the name of the resource to load
     *
     * @return source, or {@code null} if it does not exist
     */
    static ClassLoaderSource maybeCreate(
        ClassLoader loader,
        String resourceName) {

        // Probing with getResource first lets callers get null rather than a source that can never
        // open. A null loader also yields null.
        if (loader != null && loader.getResource(resourceName) != null) {
            return new ClassLoaderSource(loader, resourceName);
        } else {
            return null;
        }
    }

    private ClassLoaderSource(
        ClassLoader loader,
        String resourceName) {

        this.loader = loader;
        this.resourceName = resourceName;
    }

    @Override
    public InputStream getInputStream() throws MissingResourceException {
        // The resource was found when this source was created, so a null stream here means it has
        // since gone away.
        InputStream result = loader.getResourceAsStream(resourceName);
        if (result == null) {
            throw new MissingResourceException(
                "Resource " + resourceName + " is no longer available from "
                    + loader);
        }
        return result;
    }

    @Override
    public String toString() {
        return resourceName + "@" + loader;
    }
}
