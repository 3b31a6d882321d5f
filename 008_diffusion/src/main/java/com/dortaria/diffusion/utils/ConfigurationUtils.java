package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * Utility methods for parsing configuration values.
 *
 */
public final class ConfigurationUtils {
    private static final Logger LOG = I18nLogger.getLogger(ConfigurationUtils.class);

    /**
     * Powers of 1024 (2^30, 2^20, 2^10), so "1k" is 1024 bytes, not 1000.
     */
    private static final int GIGABYTE = 1073741824;
    private static final int MEGABYTE = 1048576;
    private static final int KILOBYTE = 1024;

    private ConfigurationUtils() {
        // Disable construction of utility class
    }

    /**
     * Convert a string containing a number and optional time suffix into milliseconds, e.g.
     * "360m" (=6 hours) => 21600000L.
     *
     * @param time the textual form of the time.
     * @return the number of milliseconds represented by time.
     * @throws IllegalArgumentException if the parse string is invalid.
     */
    public static long millisNumberConverter(String time) throws IllegalArgumentException {
        // An empty string throws StringIndexOutOfBoundsException here, not
        // IllegalArgumentException.
        char lastChar = time.charAt(time.length() - 1);
        // Only a trailing letter counts as a unit, matched case-insensitively; a bare number is
        // already milliseconds.
        if (Character.isLetter(lastChar)) {
            // A non-numeric prefix throws NumberFormatException, which is a subclass of the
            // declared IllegalArgumentException.
            long num = Long.parseLong(time.substring(0, time.length() - 1));
            switch (Character.toLowerCase(lastChar)) {
                case 's':
                    return num * 1000; // 1000ms in a s
                case 'm':
                    return num * 1000 * 60; // 60 sec in m
                case 'h':
                    // For example "2h" gives 2 * 3600000 = 7200000.
                    return num * 1000 * 60 * 60; // 60 mins in h
                case 'd':
                    // One day is 86400000 ms.
                    return num * 1000 * 60 * 60 * 24; // 24 hours in d
                default:
                    throw new IllegalArgumentException("Invalid time " + time);
            }
        } else {
            return Long.parseLong(time);
        }
    }

    /**
     * Convert a byte number string to an int
     *
     * @param number the number string e.g. "64m" 64 megabytes.
     * @return the int value of number
     * @exception IllegalArgumentException if the number exceeds {@link Integer#MAX_VALUE}
     */
    public static int byteNumberConverter(String number) {
        long n = longByteNumberConverter(number);

        // Only the upper bound is checked, so "2g" (2147483648) is rejected while a plain negative
        // such as "-5" is returned.
        if (n > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Can't represent " + number + " as an int");
        }

        return (int) n;
    }

    /*
     * Take a string containing a number and suffix and convert it into bytes e.g. 64m => 67108864L.
     *
     * @param number the textual form of the number.
     * @return the number of bytes represented by the parse string.
     */
    public static long longByteNumberConverter(String number) {
        // An empty string throws StringIndexOutOfBoundsException, as in millisNumberConverter.
        char lastChar = number.charAt(number.length() - 1);
        if (Character.isLetter(lastChar)) {
            long num = Long.parseLong(number.substring(0, number.length() - 1), 10);
            long retval;

            switch (Character.toLowerCase(lastChar)) {
                case 'k':
                    // For example "64k" gives 64 * 1024 = 65536 and "64m" gives 67108864.
                    retval = num * KILOBYTE; // 1024 bytes in a kb
                    break;
                case 'm':
                    retval = num * MEGABYTE; // 1024 kbytes in a mb
                    break;
                case 'g':
                    retval = num * GIGABYTE; // 1024 mbytes in a gb
                    break;
                default:
                    throw new IllegalArgumentException("Invalid suffix " + number);
            }

            // Any negative result is rejected, including a suffixed negative such as "-1k"; an
            // unsuffixed "-1024" takes the other branch and is returned.
            if (retval >= 0) {
                return retval;
            } else {
                // integer overflow
                throw new IllegalArgumentException("Invalid number out of range " + number);
            }
        } else {
            return Long.parseLong(number, 10);
        }
    }

    /**
     * @param property system property key
     * @return the value of this system property or <code>null</code> if it doesn't exist
     */
    public static String getSystemProperty(final String property) {
        return getSystemProperty(property, null);
    }

    /**
     * @param property     system property key
     * @param defaultValue the default value if the property is not present
     * @return the value of this system property or the default value if not present
     */
    public static String getSystemProperty(final String property, final String defaultValue) {
        // A system property wins over an environment variable of the same name; the key is used
        // unchanged for both lookups.
        String value = System.getProperty(property);
        if (value == null) {
            value = System.getenv(property);
        }
        // An empty value counts as present and is returned instead of the default.
        return value == null ? defaultValue : value;
    }


    /**
     * Get an integer system property
     *
     * @param property     system property key
     * @param defaultValue the default value
     * @return the value, or the default if not present or not an integer value
     */
    public static int getIntegerSystemProperty(final String property, final int defaultValue) {
        final String value = getSystemProperty(property);
        if (value != null) {
            try {
                // A malformed value logs a warning and falls back to the default; an absent value
                // falls back without logging.
                return Integer.parseInt(value);
            } catch (final NumberFormatException e) {
                LOG.warn("SYSTEM_PROPERTY_INVALID_VALUE_FOR_TYPE", property, "integer");
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Get an long system property
     *
     * @param property     system property key
     * @param defaultValue the default value
     * @return the value, or the default if not present or not an long value
     */
    public static long getLongSystemProperty(final String property, final long defaultValue) {
        final String value = getSystemProperty(property);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (final NumberFormatException e) {
                LOG.warn("SYSTEM_PROPERTY_INVALID_VALUE_FOR_TYPE", property, "long");
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Get a boolean system property
     *
     * @param property system property key
     * @return the value, or <code>false</code> if not present or not a boolean value
     */
    public static boolean getBooleanSystemProperty(final String property) {
        final String value = getSystemProperty(property);
        if (value != null) {
            // Any text other than "true" in any case gives false, and nothing is logged.
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    /**
     * Get a double system property
     *
     * @param property     system property key
     * @param defaultValue the default value
     * @return the value, or the default if not present or not a double value
     */
    public static double getDoubleSystemProperty(final String property, final double defaultValue) {
        final String value = getSystemProperty(property);
        if (value != null) {
            try {
                return Double.parseDouble(value);
            } catch (final NumberFormatException e) {
                LOG.warn("SYSTEM_PROPERTY_INVALID_VALUE_FOR_TYPE", property, "double");
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Get a float system property
     *
     * @param property     system property key
     * @param defaultValue the default value
     * @return the value, or the default if not present or not a float value
     */
    public static float getFloatSystemProperty(final String property, final float defaultValue) {
        final String value = getSystemProperty(property);
        if (value != null) {
            try {
                return Float.parseFloat(value);
            } catch (final NumberFormatException e) {
                LOG.warn("SYSTEM_PROPERTY_INVALID_VALUE_FOR_TYPE", property, "float");
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
