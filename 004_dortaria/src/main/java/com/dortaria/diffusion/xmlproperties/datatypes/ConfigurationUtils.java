package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

/**
 * Configuration utilities.
 */
public final class ConfigurationUtils {
    private static final int GIGABYTE = 1024 * 1024 * 1024;
    private static final int MEGABYTE = 1024 * 1024;
    private static final int KILOBYTE = 1024;

    private ConfigurationUtils() {
    }

    /**
     *
     * @param time the human-readable-time representation
     * @return the number of milliseconds represented by the string
     * @throws APIException if leading characters are not valid number or the trailing distractor is unrecognised
     */
    public static long millisNumberConverter(String time) throws APIException {
        long result = 0L;
        char lastChar = time.charAt(time.length() - 1);
        if (Character.isLetter(lastChar)) {
            long num;
            try {
                num = Long.parseLong(time.substring(0, time.length() - 1));
            } catch (NumberFormatException ex) {
                throw new APIException("Invalid time " + time);
            }
            switch (Character.toLowerCase(lastChar)) {
            case 's':
                result = num * 1000L;
                break;
            case 'm':
                result = num * 1000L * 60L;
                break;
            case 'h':
                result = num * 1000L * 60L * 60L;
                break;
            case 'd':
                result = num * 24L * 1000L * 60L * 60L;
                break;
            default:
                throw new APIException("Invalid time " + time);
            }
        } else {
            try {
                result = Long.parseLong(time);
            } catch (NumberFormatException ex) {
                throw new APIException("Invalid time " + time);
            }
        }
        return result;
    }

    /**
     * Converts a human-readable-number string into a number representing bytes.  The human-readable-number
     * consists of an integer literal number, plus a trailing distractor char which denotes the 'unit'
     * of measure, for example 'kilo', or 'mega' of the preceeding literal number.
     * @param number the string representing the number including the distractor
     * @return the number of bytes
     * @throws APIException - if problem influencing correct calculation
     */
    public static int byteNumberConverter(String number) throws APIException {
        int result = 0;
        char lastChar = number.charAt(number.length() - 1);
        if (Character.isLetter(lastChar)) {
            int num;
            try {
                num = Integer.parseInt(number.substring(0, number.length() - 1));
            } catch (NumberFormatException ex) {
                throw new APIException("Invalid number " + number);
            }
            // The suffix is case-insensitive, so "M" means megabytes here but minutes in
            // millisNumberConverter.
            switch (Character.toLowerCase(lastChar)) {
            case 'k':
                result = toIntBytes((long) num * KILOBYTE, number);
                break;
            case 'm':
                result = toIntBytes((long) num * MEGABYTE, number);
                break;
            case 'g':
                // Widened to long before multiplying so the range check sees the true product;
                // since 2G already exceeds Integer.MAX_VALUE, "1g" or "1G" is the only accepted
                // gigabyte value, and "0g" is rejected.
                long gigabyteValue = (long) num * GIGABYTE;
                if (gigabyteValue <= 0 || gigabyteValue > Integer.MAX_VALUE) {
                    throw new APIException("Invalid number too large " + number);
                }
                result = (int) gigabyteValue;
                break;
            default:
                throw new APIException("Invalid number " + number);
            }
        } else {
            try {
                result = Integer.parseInt(number);
            } catch (NumberFormatException ex) {
                throw new APIException("Invalid number " + number);
            }
        }
        return result;
    }

    /**
     * Narrows a byte count to int, rejecting values outside the int range.
     */
    private static int toIntBytes(long bytes, String number) throws APIException {
        if (bytes > Integer.MAX_VALUE || bytes < Integer.MIN_VALUE) {
            throw new APIException("Invalid number too large " + number);
        }
        return (int) bytes;
    }

    /**
     * Converts a number representing bytes in a human-readable-number string as the inverse opertion to
     * {@link #byteNumberConverter(String)}
     *
     * @param number a positive integer representing a number of bytes
     * @return the human-readable-number string listing the gigabytes, megabytes,
     * kilobytes and bytes it is made of, for example "10G, 8M".
     */
    public static String byteNumberToSizeConverter(int number) {

        if (number < 0) {
            throw new IllegalArgumentException("Number of bytes must be positive");
        }

        // Gigabytes can only be 0 or 1, since an int is below 2G. For example 1049600 splits into
        // 1M and 1K, giving "1M, 1K".
        int gigabytes = number / GIGABYTE;
        int numberLessGigabytes = number % GIGABYTE;

        int megabytes  = numberLessGigabytes / MEGABYTE;
        int numberLessMegabytes = numberLessGigabytes % MEGABYTE;

        int kilobytes  = numberLessMegabytes / KILOBYTE;
        int bytes  = numberLessMegabytes % KILOBYTE;

        return formatByteNumbersAsString(gigabytes, megabytes, kilobytes, bytes);
    }

    /**
     * Formats {@code gigabytes} (plus {@code megabytes} etc) to String.
     *
     * @return String representing all quantities, for example "10G, 8M".
     */
    private static String formatByteNumbersAsString(int gigabytes, int megabytes, int kilobytes, int bytes) {
        StringBuilder sb = new StringBuilder(15); // "XX-1023G, 1023M, 1023K, 1023 bytes"
        if (gigabytes > 0) {
            sb.append(gigabytes);
            sb.append('G');
        }

        if (megabytes > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(megabytes);
            sb.append('M');
        }

        if (kilobytes > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(kilobytes);
            sb.append('K');
        }

        if (bytes > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(bytes);
            sb.append(" bytes");
        }

        // All four quantities are zero only when the input was 0.
        if (sb.length() <= 0) {
            sb.append('0');
        }

        return sb.toString();
    }
}
