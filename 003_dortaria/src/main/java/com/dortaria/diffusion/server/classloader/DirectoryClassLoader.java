/*
 * Extends a URL class loader whose search path starts empty and grows as directories are added.
 * Adding a directory puts the directory itself on the path, then walks it depth-first, adding each
 * .jar or .zip file before descending into subdirectories. Unreadable directories and files that
 * cannot become URLs are logged and skipped, so they do not abort the walk.
 */
package com.dortaria.diffusion.server.classloader;

import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class loader that automatically finds jar resources in a directory.
 *
 */
public class DirectoryClassLoader extends URLClassLoader {

    private enum FileFilters implements FileFilter {
        JAR_OR_ZIP {
            @Override
            public boolean accept(File path) {
                if (!path.isFile()) {
                    return false;
                }

                // Case is folded, so a name such as LIB.JAR also matches, and the isFile check
                // above rejects directories named like archives.
                String name = path.getName().toLowerCase();
                return name.endsWith(".jar") || name.endsWith(".zip");
            }
        },
        DIRECTORY {
            @Override
            public boolean accept(File path) {
                return path.isDirectory();
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(DirectoryClassLoader.class);

    /**
     * Create.
     * 
     * @param parent parent class loader
     */
    public DirectoryClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /**
     * Add a directory.
     *
     * @param directory directory to add. This directory and all subdirectories of it are searched recursively for Jar
     *                  or Zip files to include. All included files are added to the classloader's
     *                  class search path.
     */
    public void addDirectory(File directory) {
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + directory);
        }

        // The directory itself is added first, so loose class files under it are found. Jars then
        // follow in traversal order, which sets lookup precedence because the loader searches URLs
        // in the order they were added.
        addFile(directory);
        addFilesRecursively(directory);
    }

    private File[] safeListFiles(File directory, FileFilter filter) {
        try {
            // listFiles returns null when the directory cannot be read or an I/O error occurs.
            // Both that case and a SecurityException yield an empty array, so the recursion simply
            // stops at that branch.
            File[] entries = directory.listFiles(filter);
            if (entries != null) {
                return entries;
            }
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DIRECTORY_CLASSLOADER_CANNOT_TRAVERSE"), directory);
            }
            return new File[0];

        } catch (SecurityException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DIRECTORY_CLASSLOADER_CANNOT_TRAVERSE"), directory, e);
            }
            return new File[0];
        }
    }

    private void addFilesRecursively(File directory) {
        for (File file : safeListFiles(directory, FileFilters.JAR_OR_ZIP)) {
            addFile(file);
        }
        for (File subdirectory : safeListFiles(directory, FileFilters.DIRECTORY)) {
            addFilesRecursively(subdirectory);
        }
    }

    private void addFile(File file) {
        LOG.trace("{}: adding {}", this, file);
        try {
            addURL(file.toURI().toURL());
        } catch (MalformedURLException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DIRECTORY_CLASSLOADER_FILE_ERROR"), file, e);
            }
        }
    }

}
