package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.Config;
import com.dortaria.diffusion.api.config.ConfigException;

/**
 * Base implementation of {@link Config}.
 *
 */
public class ConfigImpl implements Config
{
    /**
     * Starts unlocked. Once true, every setter that calls failIfLocked throws ConfigException.
     */
    private boolean thisIsLocked = false;

    /**
     * Package-private, so only classes in this package can extend this base.
     */
    ConfigImpl()
    {
    }

    @Override
    public final boolean isLocked()
    {
        return thisIsLocked;
    }

    /**
     * Set whether the configuration is locked.
     */
    public void setLocked(boolean locked)
    {
        // No guard, so a config can be locked and unlocked again any number of times.
        thisIsLocked = locked;
    }

    /**
     * Check to see if the configuration parameters have been locked.
     * 
     * @throws ConfigException
     *             Thrown if they have locked
     */
    protected final void failIfLocked() throws ConfigException
    {
        if(thisIsLocked)
        {
            throw new ConfigException("Can not change configuration as it is locked");
        }
    }

    /**
     * Check and trim a string value.
     * 
     * @param param
     * @param value
     * @return The trimmed value
     * @throws ConfigException If the supplied string is either null or empty.
     */
    protected final static String checkAndTrim(String param, String value) throws ConfigException
    {
        // Null and blank input fail with different messages.
        if(value == null)
        {
            throw new ConfigException(param + " is null");
        }

        // Leading and trailing whitespace is removed, e.g. "  abc " becomes "abc". A
        // whitespace-only value therefore ends up empty and is rejected.
        final String trimmedValue = value.trim();
        if(trimmedValue.length() == 0)
        {
            throw new ConfigException(param + " not supplied");
        }
        return trimmedValue;
    }

    /**
     * Check that a port number is valid.
     * 
     * @param param to check
     * @param port to check
     * @return The valid port
     * @throws ConfigException If the supplied port is not valid
     */
    protected final static int checkPort(String param, int port) throws ConfigException
    {
        // Both bounds are inclusive, so 0 and 65535 are accepted.
        if((port < 0) || (port > 65535))
        {
            throw new ConfigException(param + " '" + port + "' is not a valid port number");
        }
        return port;
    }

    /**
     * Check that a value lies within a range.
     * 
     * @param param
     *            The name of the parameter being checked.
     * @param value
     *            The value being checked.
     * @param min
     *            The minimum of the range to check.
     * @param max
     *            The maximum of the range to check.
     * @return The value being checked.
     * @throws ConfigException
     *             If the value does not lie within the range.
     */
    protected final static int checkRange(String param, int value, int min, int max)
        throws ConfigException
    {
        // Both bounds are inclusive. The value is returned unchanged so callers can check and
        // assign in one expression.
        if((value < min) || (value > max))
        {
            throw new ConfigException(param + " with value '" + value
                + "' must be in the range " + min + " to " + max);
        }
        return value;
    }

    /**
     * Check that a value lies within a range.
     * 
     * @param param
     *            The name of the parameter being checked.
     * @param value
     *            The value being checked.
     * @param min
     *            The minimum of the range to check.
     * @param max
     *            The maximum of the range to check.
     * @return The value being checked.
     * @throws ConfigException
     *             If the value does not lie within the range.
     */
    protected final static long checkRange(String param, long value, long min, long max)
        throws ConfigException
    {
        // Both bounds are inclusive. When max is Long.MAX_VALUE, only the lower bound can fail.
        if((value < min) || (value > max))
        {
            throw new ConfigException(param + " with value '" + value
                + "' must be in the range " + min + " to " + max);
        }
        return value;
    }
}
