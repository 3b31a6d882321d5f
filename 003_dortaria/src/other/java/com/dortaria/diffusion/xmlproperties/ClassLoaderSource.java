package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.DiffusionVM;

import java.io.InputStream;

/**
 * {@link ConfigurationSource} from a {@link ClassLoader}.
 */
class ClassLoaderSource implements ConfigurationSource {
    /**
     * Shared by all instances and may be null, in which case maybeCreate always returns null.
     */
    private static final ClassLoader loader =
            DiffusionVM.INSTANCE.getClassLoader();
    private final String resourceName;

    /**
     * Create a {@link ClassLoaderSource} if resource exists.
     *
     * @param resourceName
     *            resource name
     * @return null if resource not found
     */
    static ClassLoaderSource maybeCreate(String resourceName) {
        // Existence is checked here so callers can try the next location instead of catching an
        // exception.
        return loader != null && loader.getResource(resourceName) != null
                ? new ClassLoaderSource(resourceName) : null;
    }

    /**
     * Constructor.
     *
     * @param resourceName
     */
    ClassLoaderSource(String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public InputStream getInputStream() throws MissingResourceException {
        final InputStream result =
                loader.getResourceAsStream(resourceName);
        // The resource was present when this source was made but may have gone since.
        if (result == null) {
            throw new MissingResourceException("Resource " + resourceName
                    + " is no longer available from " + loader);
        }
        return result;
    }

    @Override
    public String toString() {
        return resourceName + "@" + loader;
    }
}
