package com.dortaria.diffusion.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions to help with parsing configuration properties, system properties and environment variables.
 */

public final class ConfigurationUtils {
  /**
   * Only static methods are offered, so the class is never instantiated.
   */
  private ConfigurationUtils() {
    //prevent instantiation
  }
	private static final Logger LOG = LoggerFactory.getLogger(
			ConfigurationUtils.class);

  /**
   * 2^30 still fits in an int, and a long multiplier widens the product to long. For example, 3 *
   * GIGABYTE is 3,221,225,472.
   */
  private static final int GIGABYTE = 1024 * 1024 * 1024;
  private static final int MEGABYTE = 1024 * 1024;
  private static final int KILOBYTE = 1024;

  /**
   * @param time string expressing a period of time.
   * @return Long value expressing the time in milliseconds.
   * @throws IllegalArgumentException for an invalid time expression.
   */
  public static long millisNumberConverter(String time)
      throws IllegalArgumentException {
    // Only the final character is examined for a unit. An empty string throws
    // StringIndexOutOfBoundsException here, not IllegalArgumentException.
    char lastChar = time.charAt(time.length() - 1);
    // A two-letter unit is not recognised. "10ms" ends in 's', leaving "10m" to parse, which fails
    // with NumberFormatException (itself an IllegalArgumentException).
    if (Character.isLetter(lastChar)) {
      // There is a suffix
      long num =
          Long.parseLong(time.substring(0, time.length() - 1));
      char suffix = Character.toLowerCase(lastChar);
      switch (suffix) {
        case 'd':
          // For example, "2d" gives 2 * 86,400,000 = 172,800,000 ms.
          return num * 24L * 1000L * 60L * 60L;  // Day
        case 'h':
          return num * 1000L * 60L * 60L;        // Hour
        case 'm':
          // 'm' is minutes, so "5m" gives 300,000 ms.
          return num * 1000L * 60L;              // Minute
        case 's':
          return num * 1000L;                    // Second
        default:
          throw new IllegalArgumentException("Invalid time " + time);
      }
    }
    else {
      // With no unit, the value is already in milliseconds. "1500" gives 1500, and a leading minus
      // is accepted.
      return Long.parseLong(time);
    }
  }

  /**
   * If number above will fit in an int, return it, else throw an
   * IllegalArgumentException.
   *
   * @param number string containing size in bytes.
   * @return converted value as an integer. IllegalArgumentException thrown if
   * larger than {@link Integer#MAX_VALUE}.
   *
   * @throws IllegalArgumentException if number larger than {@link Integer#MAX_VALUE}
   * @see #longByteNumberConverter(String)
   */
  public static int byteNumberConverter(String number) {
    long value = longByteNumberConverter(number);
    // Only the upper bound is checked here. A plain "-5" comes back as -5.
    if (value > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(
          "Can't represent " + number + " as an int");
    }
    return (int) value;
  }

  /**
   * Take a string and produce a value.
   * <P>
   * The value is given either as a plain number, which is interpreted as being a value number of bytes;
   * or a number followed by a case-insensitive letter k, m or g (meaning 2 to the power 10, 20 or 30)
   * which is then multiplied by that number.
   * </P>
   *
   * @param number {@link String} representing the number and multiplier to be interpreted as a value
   *
   * @return the value as a long integer.
   *
   * @throws IllegalArgumentException for an invalid suffix or a result out of range
   */
  public static long longByteNumberConverter(String number) {

    // As with times, an empty string fails on charAt before any parsing.
    char lastChar = number.charAt(number.length() - 1);
    if (Character.isLetter(lastChar)) {
      // There is a suffix
      long num =
          Long.parseLong(number.substring(0, number.length() - 1), 10);
      char suffix = Character.toLowerCase(lastChar);
      long result;
      switch (suffix) {
        case 'g':
          // "3g" gives 3,221,225,472 as a long. byteNumberConverter would then reject it as too
          // large for an int.
          result = num * GIGABYTE;
          break;
        case 'k':
          result = num * KILOBYTE;
          break;
        case 'm':
          result = num * MEGABYTE;
          break;
        default:
          throw new IllegalArgumentException("Invalid suffix " + number);
      }
      // Rejects a negative product, so "-1k" (-1024) is refused, while a plain "-1024" below is
      // not.
      if (result < 0) {
        throw new IllegalArgumentException(
            "Invalid number out of range " + number);
      }
      return result;
    }
    else {
      // NumberFormatException extends IllegalArgumentException, so callers catching the latter
      // also see parse failures.
      return Long.parseLong(number, 10);
    }
  }

  /**
   * Attempt to find the value of the system property or the environment variable of the same name.
   *
   * @param property property name.
   * @return the value, or {@code null} if no match was found.
   */
  public static String getSystemProperty(String property) {
    return getSystemProperty(property, null);
  }

  /**
   * As {@link #getSystemProperty(String)}, but allow a default value.
   *
   * @param property property name.
   * @param defaultValue default value to return in case of failure.
   * @return the value, or {@code defaultValue} if no match was found.
   */
  public static String getSystemProperty(String property, String defaultValue) {
    // A system property takes precedence over an environment variable of the same name.
    String value = System.getProperty(property);
    if (value == null) {
      value = System.getenv(property);
    }
    // A property set to the empty string is returned as is, not replaced by the default.
    return value == null ? defaultValue : value;
  }

  /**
   * As {@link #getSystemProperty(String)}, but allow a default value and expect it to parse as an integer.
   *
   * @param property property name.
   * @param defaultValue default value to return in case of failure.
   * @return the integer value, or {@code defaultValue} if no match was found.
   */
  public static int getIntegerSystemProperty(String property, int defaultValue) {
    String value = getSystemProperty(property);
    if (value != null) {
      try {
        // Integer.parseInt does not trim, so " 5" or a value beyond int range is logged and the
        // default is used.
        return Integer.parseInt(value);
      }
      catch (NumberFormatException ex) {
        LOG.warn("System property " + property + " has invalid integer value");
      }
    }

    return defaultValue;
  }

  /**
   * As {@link #getSystemProperty(String)}, but allow a default value and expect it to parse as a long.
   *
   * @param property property name.
   * @param defaultValue default value to return in case of failure.
   * @return the long value, or {@code defaultValue} if no match was found.
   */
  public static long getLongSystemProperty(String property, long defaultValue) {
    String value = getSystemProperty(property);
    if (value != null) {
      try {
        return Long.parseLong(value);
      }
      catch (NumberFormatException ex) {
        LOG.warn("System property " + property + " has invalid long value");
      }
    }

    return defaultValue;
  }

  /**
   * @return {@code true} if the system property or environment variable is set to {@code "true"}, ignoring case.
   * @see #getSystemProperty(String)
   */
  public static boolean getBooleanSystemProperty(String property) {
    String value = getSystemProperty(property);
    if (value != null) {
      // Any text other than "true" (ignoring case) yields false without a warning.
      return Boolean.parseBoolean(value);
    }

    return false;
  }

  /**
   * As {@link #getSystemProperty(String)}, but allow a default value and expect it to parse as a double.
   *
   * @param property property name.
   * @param defaultValue default value to return in case of failure.
   * @return the double value, or {@code defaultValue} if no match was found.
   * @see #getSystemProperty(String)
   */
  public static double getDoubleSystemProperty(String property, double defaultValue) {
    String value = getSystemProperty(property);
    if (value != null) {
      try {
        // Double.parseDouble trims surrounding whitespace and accepts "NaN" and "Infinity".
        return Double.parseDouble(value);
      }
      catch (NumberFormatException ex) {
        LOG.warn("System property " + property + " has invalid double value");
      }
    }

    return defaultValue;
  }

  /**
   * As {@link #getSystemProperty(String)}, but allow a default value and expect it to parse as a float.
   *
   * @param property property name.
   * @param defaultValue default value to return in case of failure.
   * @return the float value, or {@code defaultValue} if no match was found.
   * @see #getSystemProperty(String)
   */
  public static float getFloatSystemProperty(String property, float defaultValue) {
    String value = getSystemProperty(property);
    if (value != null) {
      try {
        return Float.parseFloat(value);
      }
      catch (NumberFormatException ex) {
        LOG.warn("System property " + property + " has invalid float value");
      }
    }

    return defaultValue;
  }
}
