package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SelectorThreadPoolConfig;

import java.util.Objects;

/**
 * Configuration of one selector thread pool: its name and number of threads.
 */
public final class SelectorThreadPoolConfigImpl
    extends ConfigImpl
    implements SelectorThreadPoolConfig {

    private final String theName;
    private final int theSize;

    /**
     * Constructor.
     *
     * @param name the pool name, stored trimmed
     * @param size the number of threads, at least 1
     * @throws ConfigException if the name is blank or the size is below 1
     */
    SelectorThreadPoolConfigImpl(String name, int size) throws ConfigException {
        theName = checkAndTrim("Selector thread pool name", name);
        theSize = checkRange("Selector thread pool size", size, 1, Integer.MAX_VALUE);
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public int getSize() {
        return theSize;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SelectorThreadPoolConfigImpl)) {
            return false;
        }
        final SelectorThreadPoolConfigImpl that = (SelectorThreadPoolConfigImpl) other;
        return theName.equals(that.theName) && theSize == that.theSize;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theName, theSize);
    }
}
