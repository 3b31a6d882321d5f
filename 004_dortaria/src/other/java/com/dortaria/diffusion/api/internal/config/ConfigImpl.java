package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.Config;
import com.dortaria.diffusion.api.config.ConfigException;

import java.text.SimpleDateFormat;

/**
 * A configuration for Diffusion.
 */
public class ConfigImpl implements Config {

    private boolean thisIsLocked = false;

    /**
     * Construct default configuration.
     */
    ConfigImpl() {
    }

    @Override
    public final boolean isLocked() {
        return thisIsLocked;
    }

    /**
     * Set or clear the locked flag.
     *
     * @param locked The lock flag
     */
    public void setLocked(boolean locked) {
        thisIsLocked = locked;
    }

    /**
     * Check that the configuration is not locked.
     *
     * @throws ConfigException If the configuration is locked.
     */
    protected final void failIfLocked()
        throws ConfigException {

        // Setters call this before validating, so a locked config reports the lock rather than a
        // bad value.
        if (thisIsLocked) {
            throw new ConfigException("Can not change configuration as it is locked");
        }
    }

    /**
     * Check the value is not null and trim white space.
     *
     * @param param The name of the parameter to check.
     * @param value The parameter value to check.
     * @return The value with white space removed.
     * @throws ConfigException If the value is null or empty.
     */
    protected final String checkAndTrim(String param, String value)
        throws ConfigException {

        if (value == null) {
            throw new ConfigException(param + " is null");
        }

        // A value that is only white space counts as not supplied. Callers get the trimmed form,
        // so " pool " is stored as "pool".
        final String trimmedValue = value.trim();
        if (trimmedValue.length() == 0) {
            throw new ConfigException(param + " not supplied");
        }

        // all OK
        return trimmedValue;
    }

    /**
     * Check that a port number is valid.
     *
     * @param param The name of the parameter to check.
     * @param port The port value to check.
     * @return The port value
     * @throws ConfigException If the value is not a valid port number.
     */
    protected final int checkPort(String param, int port)
        throws ConfigException {

        // Both bounds are inclusive, so 0 and 65535 are accepted and -1 and 65536 are rejected.
        if (port < 0 || port > 65535) {
            throw new ConfigException(
                param + "'" + port + "' is not a valid port number");
        }

        // all OK
        return port;
    }

    /**
     * Check that a value is within a valid range.
     *
     * @param param The name of the parameter to check.
     * @param value The value to check.
     * @param min The lowest acceptable value.
     * @param max The highest acceptable value.
     * @return The value
     * @throws ConfigException If the value is not between the min and max
     *         values.
     */
    protected final int checkRange(
        String param, int value, int min, int max)
        throws ConfigException {

        // Both bounds are inclusive. With min 1 and max 1000, the values 1 and 1000 pass and 0
        // fails.
        if (value < min || value > max) {
            throw new ConfigException(
                param + " with value '" + value + "' " +
                "must be in the range " + min + " to " + max);
        }
        // all OK
        return value;
    }

    /**
     * Check a value is within a valid range.
     *
     * @param param The name of the parameter to check.
     * @param value The value to check.
     * @param min The lowest acceptable value.
     * @param max The highest acceptable value.
     * @return The value
     * @throws ConfigException If the value is not between the min and max
     *         values.
     */
    protected static final long checkRange(
        String param, long value, long min, long max)
        throws ConfigException {

        // This is the same inclusive check for long values. Unlike the int version it is static.
        if (value < min || value > max) {
            throw new ConfigException(
                param + " with value '" + value + "' " +
                "must be in the range " + min + " to " + max);
        }
        // all OK
        return value;
    }

    /**
     * Check a Dateformat string is valid
     *
     * @param dateFormat format string
     *
     * @throws ConfigException If the dateFormat is not valid
     */
    protected final void checkDateTimeFormat(String dateFormat)
        throws ConfigException {

        // check it is valid
        try {
            // The formatter is built only to validate the pattern and is then discarded. A null
            // pattern raises NullPointerException and a malformed one raises
            // IllegalArgumentException; both are reported as ConfigException.
            new SimpleDateFormat(dateFormat);
        }
        catch (IllegalArgumentException | NullPointerException e) {
            throw new ConfigException("Date format is invalid: " + dateFormat);
        }
    }
}
