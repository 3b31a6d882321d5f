package com.dortaria.diffusion.server.classloader;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;

/**
 * A class loader extension to load from a directory.
 *
 */
public class DirectoryClassLoader extends URLClassLoader {
    private static final Logger LOG = I18nLogger.getLogger(DirectoryClassLoader.class);

    /**
     * Constructor.
     * @param parent Parent {@linkplain ClassLoader}
     */
    public DirectoryClassLoader(ClassLoader parent) {
        // Starts with no URLs. Entries are added only through addDirectory and are searched in the
        // order they were added.
        super(new URL[0], parent);
    }

    /**
     * Adds a directory and all JAR and ZIP files that it contains to the classpath.
     *
     * @param directory The directory to scan
     */
    public void addDirectory(File directory) {
        // Only the top-level directory is checked. Subdirectories reached during the scan come
        // through the DIRECTORY filter, so they already passed isDirectory.
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + directory);
        }

        // The directory itself goes before its archives, so loose class files in it are found
        // before classes in any JAR or ZIP it holds.
        addFile(directory);
        addFilesRecursively(directory);
    }

    /**
     * List the contents of a directory, with security exceptions suppressed for when library files are not
     * readable.
     *
     * @param directory the directory to list
     * @param filter a file filter for files in the directory
     *
     * @return an array of files within the directory
     */
    private File[] safeListFiles(File directory, FileFilter filter) {
        // listFiles gives null when the path cannot be listed. Both that case and a
        // SecurityException yield an empty array, so one unreadable directory drops only its own
        // subtree.
        try {
            File[] files = directory.listFiles(filter);

            if (files != null) {
                return files;
            }
            else {
                LOG.warn("DIRECTORY_CLASSLOADER_CANNOT_TRAVERSE", directory);
            }
        }
        catch (SecurityException ex) {
            LOG.warn("DIRECTORY_CLASSLOADER_CANNOT_TRAVERSE", directory, ex);
        }

        return new File[0];
    }

    private void addFilesRecursively(File directory) {
        // Archives at each level are added before descending, so shallower archives come first in
        // the search order. Subdirectories are searched only through their archives, never as
        // class roots.
        for (File f : safeListFiles(directory, FileFilters.JAR_OR_ZIP)) {
            addFile(f);
        }

        for (File f : safeListFiles(directory, FileFilters.DIRECTORY)) {
            addFilesRecursively(f);
        }
    }

    private void addFile(File file) {
        LOG.trace("{}: adding {}", this, file);

        try {
            addURL(file.toURI().toURL());
        }
        catch (MalformedURLException ex) {
            LOG.warn("DIRECTORY_CLASSLOADER_FILE_ERROR", file, ex);
        }
    }

    private enum FileFilters implements FileFilter {
        JAR_OR_ZIP {
            @Override
            public boolean accept(File path) {
                // Excludes a directory named like an archive, such as "x.jar". The DIRECTORY
                // filter descends into it instead.
                if (!path.isFile()) {
                    return false;
                }

                // The match ignores case, so "LIB.JAR" is accepted.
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
}
