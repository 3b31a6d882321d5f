/*
 * Holds the usage provider's connection settings as a map from option to int, filled with defaults
 * when constructed. Retry delay and retry time before switch can be overridden by system
 * properties read at construction; the buffer sizes, queue size and timeouts start from fixed
 * values and can only be changed through setOption. Equality and hash code follow the map
 * contents, so two instances holding the same values are equal. The class is marked not thread
 * safe, so an instance should be fully set before other threads read it.
 */
package com.dortaria.diffusion.usage.provider;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.dortaria.diffusion.usage.config.UsageProviderConnectionOptions;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link UsageProviderConnectionOptions}.
 *
 */
@NotThreadSafe
public final class UsageProviderConnectionOptionsImpl
    implements UsageProviderConnectionOptions {
    /**
     * Used only when the retry delay system property is absent.
     */
    static final int DEFAULT_RETRY_DELAY = 1;
    /**
     * Used only when the switch-time system property is absent; the link factory passes it on only
     * when more than one collector is configured.
     */
    static final int DEFAULT_RETRY_TIME_BEFORE_SWITCH = 600;
    static final int DEFAULT_INPUT_BUFFER_SIZE = 1024;

    private final ObjectIntMap<ConnectionOption> theConnectionOptions;

    /**
     * Default constructor. This will set the default options which can be
     * overridden via the setter methods.
     */
    public UsageProviderConnectionOptionsImpl() {
        // An HPPC primitive map, whose get returns 0 for a key never put, so reading an option
        // that was never set gives 0 rather than an error.
        theConnectionOptions = new ObjectIntHashMap<ConnectionOption>();
        theConnectionOptions
            .put(ConnectionOption.RETRY_DELAY,
                 ConfigurationUtils.getIntegerSystemProperty(
                     "diffusion.usage.provider.retry.delay",
                     DEFAULT_RETRY_DELAY));
        theConnectionOptions
            .put(ConnectionOption.RETRY_TIME_BEFORE_SWITCH,
                 ConfigurationUtils.getIntegerSystemProperty(
                     "diffusion.usage.provider.retry.seconds.before.switch",
                     DEFAULT_RETRY_TIME_BEFORE_SWITCH));
        theConnectionOptions.put(ConnectionOption.INPUT_BUFFER_SIZE,
                                 DEFAULT_INPUT_BUFFER_SIZE);
        theConnectionOptions.put(ConnectionOption.OUTPUT_BUFFER_SIZE,
                                 131072);
        theConnectionOptions.put(ConnectionOption.MAXIMUM_QUEUE_SIZE,
                                 1000);
        theConnectionOptions.put(ConnectionOption.CONNECTION_TIMEOUT,
                                 2000);
        theConnectionOptions.put(ConnectionOption.WRITE_TIMEOUT,
                                 2000);
    }

    @Override
    public int getOption(ConnectionOption option) {
        return theConnectionOptions.get(option);
    }

    @Override
    public int setOption(ConnectionOption option, int value) {
        // HPPC's put returns the previous value for the option, or 0 if it had none.
        return theConnectionOptions.put(option, value);
    }

    @Override
    public int hashCode() {
        return theConnectionOptions.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsageProviderConnectionOptionsImpl)) {
            return false;
        }
        UsageProviderConnectionOptionsImpl other =
            (UsageProviderConnectionOptionsImpl) obj;
        // Compares map contents, so instances built with the same system properties and setter
        // calls are equal.
        return theConnectionOptions.equals(other.theConnectionOptions);
    }
}
