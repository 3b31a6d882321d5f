/*
 * Base class for configuration objects. It holds a lock flag and shared validation helpers.
 * Subclasses call failIfLocked before changing a field and pass inputs through the check methods.
 * Each check method returns the accepted value or throws ConfigException with a message naming the
 * parameter. The package-private constructor restricts subclasses to this package.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.Config;
import com.dortaria.diffusion.api.config.ConfigException;

public class ConfigImpl implements Config {

    private boolean thisIsLocked = false;

    ConfigImpl() {
    }

    @Override
    public final boolean isLocked() {
        return thisIsLocked;
    }

    /**
     * Being public and taking a boolean, this method can unlock a configuration as well as lock
     * it.
     */
    public void setLocked(boolean locked) {
        thisIsLocked = locked;
    }

    protected final void failIfLocked() throws ConfigException {
        if (thisIsLocked) {
            throw new ConfigException("Can not change configuration as it" + " is locked");
        }
    }

    protected final String checkAndTrim(String param, String value)
        throws ConfigException {
        // A null value is reported as "is null", while an empty or whitespace-only value is
        // reported as "not supplied" after trimming.
        if (value == null) {
            throw new ConfigException(param + " is null");
        }

        final String trimmedValue = value.trim();

        if (trimmedValue.length() == 0) {
            throw new ConfigException(param + " not supplied");
        }
        else {
            return trimmedValue;
        }
    }

    protected final int checkPort(String param, int port)
        throws ConfigException {
        // Both bounds are inclusive, so port 0 and port 65535 are both accepted, while -1 or 65536
        // throws.
        if ((port >= 0) && (port <= 65535)) {
            return port;
        }
        else {
            throw new ConfigException(param + "'" + port
                + "' is not a valid port number");
        }
    }

    protected final int checkRange(String param, int value, int min, int max)
        throws ConfigException {
        // Both bounds are inclusive. For example, checkRange("x", 64, 64, Integer.MAX_VALUE)
        // returns 64, and 63 throws.
        if ((value < min) || (value > max)) {
            throw new ConfigException(param + " with value '" + value
                + "' must be in the range " + min + " to " + max);
        }
        else {
            return value;
        }
    }

    /**
     * The long overload is selected when the value is a long, as for timeouts and frequencies; its
     * rules match the int version.
     */
    protected final long checkRange(String param, long value, long min,
        long max)
        throws ConfigException {
        if ((value < min) || (value > max)) {
            throw new ConfigException(param + " with value '" + value
                + "' must be in the range " + min + " to " + max);
        }
        else {
            return value;
        }
    }

}
