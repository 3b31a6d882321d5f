package com.dortaria.diffusion.server.classloader;

import com.dortaria.diffusion.api.config.UserLibrariesConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.File;

import org.slf4j.Logger;

/**
 * Application classloader, taking into account the directories specified by user configuration.
 *
 */
public final class ApplicationClassLoader extends DirectoryClassLoader {
    private static final Logger LOG = I18nLogger.getLogger(ApplicationClassLoader.class);

    /**
     * Create an application classloader. Scan the libraries looking in the given config for library directories.
     *
     * @param parent - the parent's class loader
     * @param configuration - the user libraries configuration
     * @param extDirectory - an extension directory which will always be added to the classpath
     */
    public ApplicationClassLoader(ClassLoader parent, UserLibrariesConfig configuration, File extDirectory) {
        super(parent);

        // The extension directory goes in first, so its entries are searched before any configured
        // directory. A missing extension directory is skipped without a warning.
        if (extDirectory.isDirectory()) {
            addDirectory(extDirectory);
        }

        for (String d : configuration.getDirectories()) {
            File directory = new File(d);

            // A configured path that is not a directory is logged and skipped, because
            // addDirectory would throw and abort construction.
            if (!directory.isDirectory()) {
                LOG.warn("APPLICATION_CLASSLOADER_NOT_DIRECTORY", d);
            }
            else {
                addDirectory(directory);
            }
        }
    }
}
