/*
 * Supplies configuration bytes from a file on disk, opening a fresh stream on each getInputStream
 * call that the caller then owns and must close. An absent file yields MissingResourceException,
 * and any other open failure is wrapped in ConfigException.
 */
package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.config.ConfigException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.jcip.annotations.Immutable;

/**
 * Configuration source based on the file system.
 *
 */
@Immutable
final class FileSource implements ConfigurationSource {
    private final File file;

    /**
     * Constructor.
     * @param file file to load from
     */
    FileSource(
        final File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws ConfigException,
        MissingResourceException {

        // Checked first so that an absent file is reported as missing rather than as a read
        // failure.
        if (!file.exists()) {
            throw new MissingResourceException("Cannot read " + file);
        }

        try {
            return Files.newInputStream(file.toPath());
        } catch (IOException e) {
            throw new ConfigException("Failed to read " + this, e);
        }
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
