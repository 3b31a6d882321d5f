package com.dortaria.diffusion.api;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 *
 * <p>
 * LogDescription defines the properties used to describe a Log within Diffusion.
 * </p>
 *
 * <p>
 * Log properties include:
 * </p>
 * <ul>
 *      <li>Name of the log</li>
 *      <li>The directory of the log files</li>
 *      <li>The file name pattern of the log files</li>
 *      <li>The {@link LogLevel} at which the log will record events</li>
 *      <li>Whether the log is written in XML format</li>
 *      <li>The file limit</li>
 *      <li>Whether the log is appended when opened</li>
 *      <li>The number of log files</li>
 *      <li>Whether the log files are rotated daily, and the rotation period
 *          given by {@link #getRotationPeriod} and {@link #getRotationTimeUnit}</li>
 * </ul>
 *
 */
public interface LogDescription
{
    public static enum LogLevel {
        SEVERE, WARNING, ADVICE, INFO, FINE, FINEST;

        // Maps both the upper case and lower case names to the level
        private static final Map<String, LogLevel> theStringToEnum = new HashMap<>();

        static {
            // Each level is stored under its exact name and its all-lower-case form, for example
            // "INFO" and "info".
            for (LogLevel logLevel : values()) {
                theStringToEnum.put(logLevel.toString(), logLevel);
                theStringToEnum.put(logLevel.toString().toLowerCase(Locale.ROOT), logLevel);
            }
        }

        /**
         * The lookup is exact. Mixed case such as "Info", an unknown name or null returns null
         * rather than throwing.
         */
        public static LogLevel fromString(String symbol) {
            return theStringToEnum.get(symbol);
        }
    }

    public String getName();

    public String getLogDirectory();

    public String getFilePattern();

    public LogLevel getLevel();

    public boolean isXmlFormat();

    public int getFileLimit();

    public boolean isFileAppend();

    public int getFileCount();

    /**
     * Retrieve if the log files are being rotated on a daily basis.
     *
     * @return <code>true</code> If the log files are being rotated on a daily basis, else
     * <code>false</code> if they are not.
     */
    public boolean isRotatedDaily();

    public int getRotationPeriod();

    public TimeUnit getRotationTimeUnit();

}
