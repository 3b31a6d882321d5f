/*
 * Collects user library directories in the order they are added, skipping nulls and repeats, and
 * returns them as a fresh list on each read.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.UserLibrariesConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link UserLibrariesConfig}.
 *
 */
public final class UserLibrariesConfigImpl extends ConfigImpl implements UserLibrariesConfig {
    /**
     * The LinkedHashSet keeps insertion order and ignores a directory that is added a second time.
     */
    private final Set<String> theDirectories = new LinkedHashSet<>();

    @Override
    public List<String> getDirectories() {
        // Each call builds a new list, so callers cannot change the stored set through the result.
        return new ArrayList<>(theDirectories);
    }

    @Override
    public void addDirectory(String directory) throws ConfigException {
        failIfLocked();

        if (directory != null) {
            theDirectories.add(directory);
        }
    }

    @Override
    public void removeAllDirectories() {
        theDirectories.clear();

    }
}
