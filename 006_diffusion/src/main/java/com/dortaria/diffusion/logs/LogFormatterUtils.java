package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.Utils;

/**
 * Miscellaneous utility functions.
 */
public class LogFormatterUtils {

    /**
     * CRLF is used only when the property is unset; the value is read once at class load.
     */
    static final String LINE_DELIMITER = System.getProperty("line.separator", "\r\n");


    /**
     * Return formatted local date time string.
     *
     * @return Formatted local date-time string
     */
    static String getFormattedTimeNow() {
       return Utils.formatTimeStamp(System.currentTimeMillis());
    }
}
