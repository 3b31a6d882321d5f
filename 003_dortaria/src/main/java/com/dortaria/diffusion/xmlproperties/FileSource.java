/*
 * Supplies configuration data from a file, opening a new FileInputStream on each call, so the
 * caller owns and must close the returned stream.
 */
package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.config.ConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link ConfigurationSource} from a File.
 */
@Immutable
final class FileSource implements ConfigurationSource {

    private final File file;

    /**
     * Constructor.
     *
     * @param file
     */
    FileSource(final File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws ConfigException,
            MissingResourceException {
        // A missing file yields MissingResourceException, which callers can handle apart from
        // ConfigException.
        if (file.exists()) {
            try {
                return new FileInputStream(file);
            } catch (final FileNotFoundException e) {
                // Reached when the file exists but cannot be opened, for example when it is a
                // directory or unreadable.
                throw new ConfigException("Failed to read " + this, e);
            }
        } else {
            throw new MissingResourceException("Cannot read " + file);
        }
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
