package com.dortaria.diffusion.utils.classloader;

import com.dortaria.diffusion.exceptions.UncheckedDiffusionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * helper for loading the registered implementations of an interface.
 *
 */
public final class RegisteredImplementations {
    private static final Logger LOG = LoggerFactory.getLogger(RegisteredImplementations.class);
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private RegisteredImplementations() {
    }

    /**
     * Retrieve and parse all lines from all resource files registered as a resource.
     * @param classLoader which to source the lines from, may be null.
     * @param resourceName the name of the resource.
     * @return a list of lines in the order they were found.
     * @throws IOException if an IO exception occurs.
     */
    public static List<String> allResourceLines(final ClassLoader classLoader, final String resourceName) throws IOException {
        final List<String> result = new ArrayList<String>();
        final Enumeration<URL> resources;
        // With a null loader the resources are looked up through the system class loader.
        if (null == classLoader) {
            resources = ClassLoader.getSystemResources(resourceName);
        } else {
            resources = classLoader.getResources(resourceName);
        }

        // A resource reached more than once under the same URL string is read only once, so its
        // lines are not repeated in the result.
        final Set<String> seenURLs = new HashSet<String>();
        while (resources.hasMoreElements()) {
            final URL url = resources.nextElement();
            final String urlString = url.toString();
            if (seenURLs.contains(urlString)) {
                continue;
            }
            seenURLs.add(urlString);
            final InputStream in = url.openStream();
            try {
                final BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF8));
                while (true) {
                    String line = r.readLine();
                    if (null == line) {
                        break;
                    }
                    // Everything from the first '#' onward is dropped, then the line is trimmed
                    // and skipped if empty. For example "  a.b.Impl  # note" becomes "a.b.Impl",
                    // and "# note" is ignored.
                    final int comment = line.indexOf('#');
                    if (comment >= 0) {
                        line = line.substring(0, comment);
                    }
                    line = line.trim();
                    if (line.length() > 0) {
                        result.add(line);
                    }
                }
                r.close();
            } finally {
                in.close();
            }
        }

        return result;
    }

    /**
     * Load configured implementations.
     * @param resourceName the resource to load the class names from.
     * @param cls the target type of the instances.
     * @return a list of instances, possibly empty, never null.
     * @throws RegistrationException if the implementations could not be loaded.
     */
    public static <T> List<Class<? extends T>> loadRegisteredImplementations(final String resourceName, final Class<T> cls) throws RegistrationException {
        // Uses the loader that defined cls. For a bootstrap class this is null, which falls back
        // to system resources.
        return loadRegisteredImplementations(resourceName, cls, cls.getClassLoader());
    }

    /**
     * Load configured implementations.
     * @param resourceName the resource to load the class names from.
     * @param cls the target type of the instances.
     * @param classLoader the classloader used to source the implementations.
     * @return a list of instances, possibly empty, never null.
     * @throws RegistrationException if the implementations could not be loaded.
     */
    public static <T> List<Class<? extends T>> loadRegisteredImplementations(final String resourceName, final Class<T> cls, final ClassLoader classLoader) throws RegistrationException {
        final List<String> names;
        try {
            names = allResourceLines(classLoader, resourceName);
        } catch (final IOException e) {
            throw new RegistrationException("Failed to load implementation", e);
        }

        // The same name listed in several files is loaded once, at its first position.
        final Set<String> seen = new HashSet<String>(names.size());
        final List<Class<? extends T>> result = new ArrayList<Class<? extends T>>(names.size());
        for (final String implementationName : names) {
            if (!seen.add(implementationName)) {
				continue;
			}

            try {
                // Resolves through the classLoader argument, or the system class loader when it is
                // null, matching where the names were found, and it initialises the class.
                final Class<?> implementationClass = Class.forName(implementationName, true,
                        null == classLoader ? ClassLoader.getSystemClassLoader() : classLoader);
                // The first name that is missing or not a subtype of cls aborts the whole load, so
                // no partial list is returned.
                if (cls.isAssignableFrom(implementationClass)) {
                    // We do this in a checked manner to get a nicer error.
                    @SuppressWarnings("unchecked")
                    final Class<? extends T> impl = (Class<? extends T>) implementationClass;
                    result.add(impl);
                } else {
                    throw new RegistrationException(implementationName+" does not implement "+cls.getName());
                }
            } catch (final ClassNotFoundException e) {
                throw new RegistrationException("Could not load '"+implementationName+"'", e);
            }
        }
        return result;
    }

    /**
     * An exception that occures if the registrations could not be invoked.
     */
    public final static class RegistrationException extends UncheckedDiffusionException {
        private static final long serialVersionUID = 2374192249254540313L;

        /**
         * Both constructors log at error level when the exception is created, so it is logged even
         * if a caller catches it.
         */
        RegistrationException(final String message) {
            super(message);
            LOG.error(message);
        }

        RegistrationException(final String message, final Exception cause) {
            super(message, cause);
            LOG.error(message, cause);
        }
    }
}
