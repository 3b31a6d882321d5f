package com.dortaria.diffusion.server.classloader;

import com.dortaria.diffusion.api.config.UserLibrariesConfig;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class loader configured with jar resources from multiple directories.
 * 
 */
public final class ApplicationClassLoader extends DirectoryClassLoader {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationClassLoader.class);

    /**
     * Create class loader.
     * 
     * @param parent parent classloader
     * @param configuration configuration for user libraries
     * @param extDirectory directory of jar files to be ordered first
     */
    public ApplicationClassLoader(ClassLoader parent, UserLibrariesConfig configuration, File extDirectory) {
        super(parent);

        // The extension directory is added first, so its archives precede every configured
        // directory on the search path. If it is absent, it is skipped without a warning.
        if (extDirectory.isDirectory()) {
            addDirectory(extDirectory);
        }
        for (String directoryName : configuration.getDirectories()) {
            File directory = new File(directoryName);
            // A configured entry that is not a directory is logged and skipped, because
            // addDirectory would throw IllegalArgumentException and abort construction.
            if (!directory.isDirectory()) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("APPLICATION_CLASSLOADER_NOT_DIRECTORY"), directoryName);
                }
                continue;
            }

            addDirectory(directory);
        }
    }

}
