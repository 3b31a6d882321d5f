package com.dortaria.diffusion.utils.classloader;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Utility for loading registered implementations based on the
 * {@link java.util.ServiceLoader} META-INF/services strategy. The special
 * property of this class is that if multiple classloaders find the same service
 * definition then the service definition is only loaded once.
 *
 */
@Immutable
public final class RegisteredImplementations {

    /**
     * Only static members; the class is never instantiated.
     */
    private RegisteredImplementations() {
    }

    /**
     * Load all the lines from an environment resource. The resource file is
     * expected to contain class names. Text following a # and empty lines
     * are discarded.
     * <p>
     * This method loads all occurrences of the resource using the
     * {@link ClassLoader#getResources(String)} call on the provided
     * classloader.
     *
     * @param classLoader to use to load services
     * @param resourceName to load
     *
     * @return a list of all definitions found in the resources
     */
    @SuppressWarnings("resource")
    public static List<String> allResourceLines(
        final ClassLoader classLoader,
        final String resourceName)
        throws IOException {

        final List<String> result = new ArrayList<>();

        // A null loader falls back to the system class loader's resources. This happens, for
        // example, when the one-argument overload passes the loader of a bootstrap type.
        final Enumeration<URL> resources = classLoader == null
                ? ClassLoader.getSystemResources(resourceName)
                : classLoader.getResources(resourceName);
        // Class loaders that delegate can report the same resource more than once. Comparing by
        // URL string means each file is read only once.
        final Set<String> seenURLs = new HashSet<>();
        while (resources.hasMoreElements()) {
            final URL url = resources.nextElement();
            final String urlString = url.toString();
            if (seenURLs.contains(urlString)) {
                continue;
            }
            seenURLs.add(urlString);
            final URLConnection conn = url.openConnection();
            // Each read opens its own connection rather than reusing a cached one.
            conn.setUseCaches(false);
            try (
                InputStream in = conn.getInputStream();
                BufferedReader br = new BufferedReader(
                    new InputStreamReader(in, CharsetUtils.UTF8))) {

                String line;
                while ((line = br.readLine()) != null) {
                    // Everything from the first '#' is dropped before trimming. "a.B  # note"
                    // yields "a.B", and a line holding only a comment or whitespace yields
                    // nothing.
                    final int comment = line.indexOf('#');
                    if (comment >= 0) {
                        line = line.substring(0, comment);
                    }
                    line = line.trim();
                    if (line.length() > 0) {
                        result.add(line);
                    }
                }
            }
        }
        // Lines keep enumeration order, then file order. Names repeated across files are all kept
        // here.
        return result;
    }

    /**
     * Load registered implementations from all resources with the specified
     * type.
     *
     * @param resourceName to load
     * @param clazz to use as a type value
     *
     * @return a list of all classes with the specified type
     */
    public static <T> List<Class<? extends T>> loadRegisteredImplementations(
        final String resourceName,
        final Class<T> clazz)
        throws RegistrationException {

        return loadRegisteredImplementations(
            resourceName,
            clazz,
            clazz.getClassLoader());
    }

    /**
     * Load registered implementations from all resources with the specified
     * type.
     *
     * @param resourceName to load
     * @param clazz to use as a type value
     * @param classLoader to use to load the resources
     *
     * @return a list of all classes with the specified type
     */
    public static <T> List<Class<? extends T>> loadRegisteredImplementations(
        final String resourceName,
        final Class<T> clazz,
        final ClassLoader classLoader)
        throws RegistrationException {

        final List<String> clazzes;
        try {
            clazzes = allResourceLines(classLoader, resourceName);
        }
        catch (final IOException m) {
            // A read failure in any one resource fails the whole lookup.
            throw new RegistrationException("Failed to load implementation", m);
        }

        final Set<String> seen = new HashSet<>(clazzes.size());
        final List<Class<? extends T>> result =
            new ArrayList<>(clazzes.size());

        for (final String className : clazzes) {
            // A name listed in several files, or twice in one, is loaded and returned once, at its
            // first position.
            if (!seen.add(className)) {
                continue;
            }
            try {
                // The name is resolved and initialised through the loader that found the file, the
                // system class loader when none is given.
                final Class<?> c = Class.forName(className, true, classLoader == null
                    ? ClassLoader.getSystemClassLoader()
                    : classLoader);
                if (clazz.isAssignableFrom(c)) {
                    result.add(c.asSubclass(clazz));
                }
                else {
                    // The first name that is not a subtype aborts the load, so no partial list is
                    // returned.
                    throw new RegistrationException(
                        className + " does not implement " + clazz.getName());
                }
            }
            catch (final ClassNotFoundException m) {
                throw new RegistrationException(
                    "Could not load '" + className + "'",
                    m);
            }
        }

        return result;
    }

    /**
     * Exception thrown when a registration cannot be completed.
     */
    @Immutable
    public static final class RegistrationException
        extends DiffusionRuntimeException {

        private final static long serialVersionUID = 2374192249254540313L;

        RegistrationException(final String message) {
            super(message);
        }

        RegistrationException(final String message, final Exception cause) {
            super(message, cause);
        }
    }
}
