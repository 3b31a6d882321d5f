package com.dortaria.diffusion.utils.classloader;

import com.dortaria.diffusion.exceptions.UncheckedDiffusionException;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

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
 * Utility for loading classes from text resources.
 *
 * Typically a text resource will reside in {@code META-INF/services} and be
 * named for an interface that classes in the resource implement.
 *
 * This approach makes it easy for libraries to auto load implementations of a
 * given interface.
 *
 */
@Immutable
public final class RegisteredImplementations {

	/**
	 * Static methods only, so no instances.
	 */
	private RegisteredImplementations() {
	}

	/**
	 * Reads all {@code resourceName} resources into strings, stripping
	 * trailing comments starting with '#' and skipping blank lines.
	 *
	 * @param classLoader The classloader to use, if null then the system
	 *            classloader will be used.
	 * @param resourceName the name of the resource
	 * @return a list of all lines in all resources with name
	 *         {@code resourceName}.
	 *
	 * @throws IOException
	 */
	public static List<String> allResourceLines(final ClassLoader classLoader, final String resourceName) throws IOException {

		final List<String> result = new ArrayList<>();
		// A null loader falls back to the system class loader's resources.
		final Enumeration<URL> resources = (classLoader == null) ? ClassLoader.getSystemResources(resourceName) : classLoader.getResources(resourceName);

		// A URL already seen is skipped, so its lines are not added twice.
		final Set<String> seenURLs = new HashSet<>();
		while (resources.hasMoreElements()) {
			final URL url = resources.nextElement();
			final String urlString = url.toString();
			if (seenURLs.contains(urlString)) {
				continue;
			} else {
				seenURLs.add(urlString);
			}

			final URLConnection conn = url.openConnection();
			// Bypasses any cached connection, so the resource's current content is read.
			conn.setUseCaches(false);
			final InputStream in = conn.getInputStream();
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in, CharsetUtils.UTF8));
				for (;;) {
					String line = reader.readLine();
					if (line == null) {
						// The finally block still closes the stream if readLine throws part way.
						reader.close();
						break;
					}
					// Everything from the first '#' is dropped and the rest trimmed, so "  a.B  #
					// note" gives "a.B". Blank and comment-only lines add nothing.
					int comment = line.indexOf('#');
					if (comment >= 0) {
						line = line.substring(0, comment);
					}
					line = line.trim();
					if (line.length() > 0) {
						result.add(line);
					}
				}
			} finally {
				in.close();
			}
		}

		return result;
	}

	/**
	 * Load implementations registered via the classes in resource {@code resource} as
	 * implementations/sub-classes of {@code cls}.
	 *
	 * The resource is typically called {@code META-INF/services/X} where {@code X} is
	 * an interface to which implementations may be added and discovered.
	 *
	 * Uses the class loader that provided the interface {@code cls} as that is where the
	 * other resources are likely to be.
	 *
	 * @param resourceName the name of the resources to search for. Must be one name only.
	 * @param cls the interface that the resources reside for.
	 * @return list of classes loaded that are implementations/sub-classes of the interface.
	 * @throws RegistrationException if something goes wrong
	 */
	public static <T> List<Class<? extends T>> loadRegisteredImplementations(final String resourceName, final Class<T> cls) throws RegistrationException {
		// getClassLoader returns null for bootstrap classes, and allResourceLines then uses the
		// system loader.
		return loadRegisteredImplementations(resourceName, cls, cls.getClassLoader());
	}

	/**
	 * Load implementations registered via the classes in resource {@code resource} as
	 * implementations/sub-classes of {@code cls}.
	 *
	 * The resource is typically called {@code META-INF/services/X} where {@code X} is
	 * an interface to which implementations may be added and discovered.
	 *
	 * @param resourceName the name of the resources to search for. Must be one name only.
	 * @param cls the interface that the resources reside for.
	 * @param classLoader The classloader to use.
	 * @return list of classes loaded that are implementations/sub-classes of the interface.
	 * @throws RegistrationException if something goes wrong
	 */
	public static <T> List<Class<? extends T>> loadRegisteredImplementations(final String resourceName, final Class<T> cls, final ClassLoader classLoader) throws RegistrationException {

		final List<String> names;
		try {
			names = RegisteredImplementations.allResourceLines(classLoader, resourceName);
		} catch (final IOException ioe) {
			// The checked IOException is rethrown unchecked, as RegistrationException.
			throw new RegistrationException("Failed to load implementation", ioe);
		}

		// A name listed more than once, within one resource or across several, is loaded only
		// once, in order of first appearance.
		final Set<String> seen = new HashSet<>(names.size());
		final List<Class<? extends T>> result = new ArrayList<>(names.size());
		for (final String implementationName : names) {
			if (!seen.add(implementationName)) {
				continue;
			}

			try {
				// Resolves through the classLoader argument, or the system class loader when it is
				// null, matching where the names were found, and initialises the class.
				final Class<?> implementationClass = Class.forName(implementationName, true,
					(classLoader == null) ? ClassLoader.getSystemClassLoader() : classLoader);
				if (cls.isAssignableFrom(implementationClass)) {
					@SuppressWarnings("unchecked") Class<? extends T> asT = (Class<? extends T>) implementationClass;
					result.add(asT);
				} else {
					// The first bad name aborts the whole load, and no partial list is returned.
					throw new RegistrationException(implementationName + " does not implement " + cls.getName());
				}
			} catch (final ClassNotFoundException cnfe) {
				throw new RegistrationException("Could not load '" + implementationName + "'", cnfe);
			}
		}

		return result;
	}

	/**
	 * Thrown by {@link RegisteredImplementations} when a resource cannot be loaded.
	 *
	 */
	@Immutable
	public final static class RegistrationException extends UncheckedDiffusionException {

		private static final long serialVersionUID = 2374192249254540313L;

		/**
		 * Create with a message.
		 *
		 * @param message
		 */
		RegistrationException(String message) {
			super(message);
		}

		/**
		 * Create with a message and a cause.
		 *
		 * @param message
		 * @param cause
		 */
		RegistrationException(String message, Exception cause) {
			super(message, cause);
		}
	}
}
