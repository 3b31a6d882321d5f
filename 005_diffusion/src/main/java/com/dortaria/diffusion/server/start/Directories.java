package com.dortaria.diffusion.server.start;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Methods for resolving and creating server directories.
 *
 * <p>
 * Directories are resolved according to the following logic.
 * <ol>
 * <li> If the corresponding configuration property is not set then the
 * directory is [diffusion home]/[directory name].
 * <li> If the configured directory is absolute it is used as it is.
 * <li> If the configured directory is not absolute it is relative to the
 * diffusion home directory.
 * </ol>
 */
public interface Directories {

    /**
     * Name of the persistence directory.
     */
    public static final String PERSISTENCE_DIRECTORY_NAME = "persistence";

    /**
     * Name of the usage directory.
     */
    public static final String USAGE_DIRECTORY_NAME = "usage";

    /**
     * System property for the usage directory.
     */
    public static final String USAGE_DIRECTORY_PROPERTY =
        "diffusion.usage.directory";

    /**
     * Resolve the persistence directory. The persistence directory is created
     * if it does not already exist.
     *
     * @return the persistence directory. Never null.
     *
     * @exception FatalStartException if the persistence directory could not be
     * resolved or created.
     */
    public Path resolvePersistenceDirectory() throws FatalStartException;

    /**
     * Resolve the usage directory. The usage directory is created if it does
     * not already exist.
     *
     * @return the usage directory. Never null.
     *
     * @exception FatalStartException if the usage directory could not be
     * resolved or created.
     */
    public Path resolveUsageDirectory() throws FatalStartException;

    /**
     * Resolve a file within an existing directory.
     *
     * @param directoryName The name of the directory
     * @param fileName The name of the file
     * @return The path to the file
     * @throws IOException if the file is not within a pre-existing directory
     */
    public Path resolveExistingFile(
        String directoryName,
        String fileName) throws IOException;
}
