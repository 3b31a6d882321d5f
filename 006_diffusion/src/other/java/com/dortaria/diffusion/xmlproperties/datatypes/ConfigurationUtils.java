package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

/**
 * Utility class to do conversions for config file values
 *
 */
public final class ConfigurationUtils {
    /**
     * Used by byteNumberConverter.
     */
    private static final int GIGABYTE = 1024 * 1024 * 1024;

    /**
     * Used by byteNumberConverter.
     */
    private static final int MEGABYTE = 1024 * 1024;

    /**
     * Used by byteNumberConverter.
     */
    private static final int KILOBYTE = 1024;


    private ConfigurationUtils() {

    }

    /**
     * Method to convert a string number, expressed in a different format, into
     * a long value number of milliseconds.
     *
     * <p/><a name="format">The format of the string number is digits only or
     * plus a suffix. The allowed suffixes are:</a>
     *
     * <ul>
     * <li>'D' (either case) indicates times in days < br /> The digits indicate
     *     the number of days</li>
     * <li>'H' (either case) indicates times in hours < br /> The digits indicate
     *     the number of hours</li>
     * <li>'M' (either case) indicates times in minutes < br /> The digits
     *     indicate the number of minutes</li>
     * <li>'S' (either case) indicates times in seconds < br /> The digits
     *     indicate the number of seconds</li>
     * <li>no suffix indicates milliseconds</li>
     * </ul>
     *
     * <p/>The default is to assume that the string is solely of digits if the
     * last character is not an alphabetic character.
     *
     *
     * <p/>If the digits cannot be parsed into a valid long then APIException is
     * thrown.
     *
     * <p/>If the suffix is not one of the allowed values then APIException is
     * thrown.
     *
     * @param time in the format accepted by this converter
     * @return An integer number of milliseconds as a long.
     * @throws APIException if an invalid value is received.
     */
    public static long millisNumberConverter(String time) throws APIException {
        long result = 0;
        // An empty string throws StringIndexOutOfBoundsException here, not APIException.
        final char lastChar = time.charAt(time.length() - 1);

        // Any Unicode letter counts as a suffix; letters not listed below fail in the switch.
        if (Character.isLetter(lastChar)) {
            long num;

            try {
                // A lone suffix such as "s" leaves nothing to parse and fails. parseLong accepts a
                // sign, so "-5s" gives -5000.
                num = Long.parseLong(time.substring(0, time.length() - 1));
            } catch (NumberFormatException ex) {
                throw new APIException("Invalid time " + time);
            }

            // Lower-casing makes the suffix case-insensitive.
            switch (Character.toLowerCase(lastChar)) {
                case 'd':
                    // For example, "2d" gives 172,800,000 ms.
                    result = num * 24L * 1000L * 60L * 60L;
                    break;

                case 'h':
                    result = num * 1000L * 60L * 60L;
                    break;

                case 'm':
                    result = num * 1000L * 60L;
                    break;

                case 's':
                    result = num * 1000L;
                    break;

                default:
                    throw new APIException("Invalid time " + time);
            }
        } else {
            try {
                // No letter means milliseconds. Any other trailing character, as in "10%", fails
                // to parse.
                result = Long.parseLong(time);
            } catch (NumberFormatException ex) {
                throw new APIException("Invalid time " + time);
            }
        }

        return result;
    }


    /**
     * <p/>The default is to assume that the string is solely of digits if the
     * last character is not an alphabetic character.
     *
     * @param number to be converted.
     * @return an integer number of bytes as an int.
     * @throws APIException if an invalid value is received.
     *
     * @see #millisNumberConverter(String)
     */
    public static int byteNumberConverter(String number)
            throws APIException {
        int result = 0;
        // An empty string behaves as in millisNumberConverter.
        final char lastChar = number.charAt(number.length() - 1);

        if (Character.isLetter(lastChar)) {
            int num;

            try {
                num = Integer.parseInt(number.substring(0, number.length() - 1));
            } catch (NumberFormatException ex) {
                throw new APIException("Invalid number " + number);
            }

            switch (Character.toLowerCase(lastChar)) {
                case 'g':
                    // For example, "1g" gives 1,073,741,824. "2g" wraps to Integer.MIN_VALUE and
                    // is rejected below, as are zero and negative counts and any other product
                    // past the int range, such as "5g".
                    result = num * GIGABYTE;

                    if (result <= 0 || (long) num * GIGABYTE != result) {
                        throw new APIException("Invalid number too large " + number);
                    } else {
                        break;
                    }

                case 'm':
                    // Here 'm' means megabytes, not minutes as in millisNumberConverter. For
                    // example, "64m" gives 67,108,864.
                    result = toIntBytes((long) num * MEGABYTE, number);
                    break;

                case 'k':
                    result = toIntBytes((long) num * KILOBYTE, number);
                    break;

                default:
                    throw new APIException("Invalid number " + number);
            }
        } else {
            try {
                // Plain digits are a byte count.
                result = Integer.parseInt(number);
            } catch (NumberFormatException ex) {
                throw new APIException("Invalid number " + number);
            }
        }

        return result;
    }

    private static int toIntBytes(long value, String number) throws APIException {
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            throw new APIException("Invalid number too large " + number);
        }
        return (int) value;
    }

    /**
     * Method to convert a {@code int} number of bytes into a readable size
     * string.  The string contains substrings of the form
     * {@code <digits><G,M,K,B>} separated by spaces, or "0" if the number is zero.
     *
     * @param number of bytes
     * @return number of bytes in a string
     * @throws IllegalArgumentException if the number is negative
     *
     * @see #byteNumberConverter(String)
     */
    public static String byteNumberToSizeConverter(int number) {
        // Zero is accepted and formats as "0".
        if (number < 0) {
            throw new IllegalArgumentException("Number of bytes must be positive");
        }

        // For example, 1,049,601 splits into 1M, 1K and 1B, giving "1M 1K 1B".
        final int gigabytes = number / GIGABYTE;
        final int numberLessGigabytes = number % GIGABYTE;

        final int megabytes = numberLessGigabytes / MEGABYTE;
        final int numberLessMegabytes = numberLessGigabytes % MEGABYTE;

        final int kilobytes = numberLessMegabytes / KILOBYTE;
        final int bytes = numberLessMegabytes % KILOBYTE;

        return formatByteNumbersAsString(gigabytes, megabytes, kilobytes, bytes);
    }

    /**
     * Formats the given byte numbers into a space separated string of
     * non-zero parts suffixed with G, M, K and B.
     *
     * @param gigabytes the number of gigabytes
     * @param megabytes the number of megabytes
     * @param kilobytes the number of kilobytes
     * @param bytes any remaining bytes
     * @return the bytes as a string
     */
    private static String formatByteNumbersAsString(int gigabytes, int megabytes, int kilobytes, int bytes) {
        final StringBuffer sb = new StringBuffer(8);
        // Tracks whether a part is already written, so a space goes only between parts.
        boolean started = false;

        if (gigabytes > 0) {
            sb.append(gigabytes);
            sb.append('G');
            started = true;
        }

        if (megabytes > 0) {
            if (started) {
                sb.append(' ');
            }
            sb.append(megabytes);
            sb.append('M');
            started = true;
        }

        if (kilobytes > 0) {
            if (started) {
                sb.append(' ');
            }
            sb.append(kilobytes);
            sb.append('K');
            started = true;
        }

        if (bytes > 0) {
            if (started) {
                sb.append(' ');
            }
            sb.append(bytes);
            sb.append('B');
            started = true;
        }

        // All parts zero means the input was zero.
        if (!started) {
            sb.append('0');
        }

        return sb.toString();
    }
}
