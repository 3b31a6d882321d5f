package com.dortaria.diffusion.server.start;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link Directories} implementation.
 */
@ThreadSafe
public class DirectoriesImpl implements Directories {

    private final BootstrapConfig theBootstrapConfig;
    private final ServerConfig theServerConfig;

    /**
     * The persistence directory.
     */
    @GuardedBy("this")
    private Path thePersistenceDirectory = null;

    /**
     * The usage directory.
     */
    @GuardedBy("this")
    private Path theUsageDirectory = null;

    /**
     * Constructor.
     */
    public DirectoriesImpl(
        BootstrapConfig bootstrapConfig,
        ServerConfig serverConfig) {

        theBootstrapConfig = bootstrapConfig;
        theServerConfig = serverConfig;
    }

    /**
     * Resolved once and cached. The lock makes concurrent callers share a single resolution. If
     * resolution throws, the field stays null and the next call tries again.
     */
    @Override
    public synchronized Path resolvePersistenceDirectory() {
        if (thePersistenceDirectory == null) {
            thePersistenceDirectory = resolveDirectory(
                theServerConfig.getPersistenceDirectory(),
                PERSISTENCE_DIRECTORY_NAME);
        }

        return thePersistenceDirectory;
    }

    /**
     * Cached like the persistence directory, but the location comes from a system property rather
     * than server configuration.
     */
    @Override
    public synchronized Path resolveUsageDirectory() {
        if (theUsageDirectory == null) {
            theUsageDirectory = resolveDirectory(
                ConfigurationUtils.getSystemProperty(USAGE_DIRECTORY_PROPERTY),
                USAGE_DIRECTORY_NAME);
        }

        return theUsageDirectory;
    }

    /**
     * Resolve the path of a directory. Any non-existing directories in the path
     * are created.
     *
     * @param configuredName
     *            the directory name in server configuration. May be {@code
     *            null}.
     * @param defaultName
     *            the default directory name
     * @return the path of the directory
     * @exception FatalStartException
     *                if the path could not be resolved
     */
    @GuardedBy("caller")
    private Path resolveDirectory(String configuredName, String defaultName)
        throws FatalStartException {

        try {
            final Path path;

            if (configuredName != null) {
                // Parsing happens first, so an invalid configured string is rejected with a
                // message naming the directory type before absolute or relative is decided.
                Path configuredPath = getPath(defaultName, configuredName);
                if (configuredPath.isAbsolute()) {
                    path = configuredPath;
                }
                else {
                    // A relative setting such as "data/usage" ends up under the diffusion home
                    // directory.
                    path = resolvePath(
                        theBootstrapConfig.getDiffusionHome(),
                        defaultName,
                        configuredName);
                }
            }
            else {
                path = theBootstrapConfig.getDiffusionHome().resolve(defaultName);
            }

            // Creates any missing parents. An existing directory is accepted, while an existing
            // non-directory file at the path raises an IOException.
            Files.createDirectories(path);

            return path;
        }
        catch (IOException ex) {
            // Every IOException, including an invalid configured path, becomes an unchecked
            // FatalStartException so start-up stops.
            throw new FatalStartException(
                "Unable to resolve " + defaultName + " directory",
                ex);
        }
    }

    @Override
    public Path resolveExistingFile(String directoryName, String fileName) throws IOException {
        try {
            // Unlike resolveDirectory, nothing is created here; the directory must already exist.
            Path directoryPath = Paths.get(directoryName);
            final Path resolvedDirectoryPath;
            if (directoryPath.isAbsolute()) {
                resolvedDirectoryPath = directoryPath;
            }
            else {
                resolvedDirectoryPath = theBootstrapConfig.getDiffusionHome().resolve(directoryPath);
            }

            // A missing directory and a missing file give the same FileNotFoundException.
            if (Files.isDirectory(resolvedDirectoryPath)) {
                Path filePath = resolvedDirectoryPath.resolve(fileName);
                if (Files.exists(filePath)) {
                    return filePath;
                }
            }

            throw new FileNotFoundException(
                "File " + fileName +
                    " does not exist in a directory called " + directoryName);
        }
        catch (InvalidPathException ex) {
            // InvalidPathException and SecurityException are unchecked; both are turned into
            // IOException so callers handle a single checked type.
            throw new IOException(
                "Invalid path for file " + fileName + " within " + directoryName);
        }
        catch (SecurityException ex) {
            throw new IOException(
                "Unable to access " + fileName + " in " + directoryName);
        }
    }

    /**
     * Resolve a path.
     *
     * @param type
     *            the name of the path in error messages
     * @param path
     *            the configured path
     * @return the resolved path
     * @exception IOException
     *                if the path is illegal
     */
    private static Path getPath(String type, String path)
        throws IOException {

        try {
            return Paths.get(path);
        }
        catch (InvalidPathException ex) {
            throw new IOException(
                "The configured " + type
                    + " path '" + path + "' is not a valid path",
                ex);
        }
    }

    /**
     * Resolve a path relative to another path.
     *
     * @param parent
     *            the parent path
     * @param defaultName
     *            the name of the path in error messages
     * @param name
     *            the name of the path to be resolved
     * @return the resolved path
     * @exception IOException
     *                if the path is illegal
     */
    private static Path resolvePath(Path parent, String defaultName, String name) throws IOException {
        try {
            return parent.resolve(name);
        }
        catch (InvalidPathException ex) {
            throw new IOException(
                "The configured " + defaultName + " path '" + name + "' is not a valid path",
                ex);
        }
    }
}
