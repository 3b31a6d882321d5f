package com.dortaria.diffusion.api;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Specifies the configuration for a log.
 */
public interface LogDescription {
    /**
     * Get the name of the log configuration. This name can be used when
     * creating a new log writer with {@link Logs#createLog(String)}.
     *
     * @return Log configuration name
     */
    String getName();

    /**
     * Get the path to the directory where the log output will be written.
     *
     * @return Log directory path
     */
    String getLogDirectory();

    /**
     * Get the pattern used by the log writer when creating file names. The
     * pattern is a String with the following substitutions:
     * <dl>
     * <dt>%g
     * <dd>the generation number to distinguish rotated logs
     * <dt>%u
     * <dd>a unique number to resolve conflicts
     * <dt>%%
     * <dd>a literal percent sign
     * </dl>
     *
     * @return Filename pattern
     */
    String getFilePattern();

    /**
     * Get the logging level for the log.
     *
     * @return Logging level
     *
     * @see LogLevel
     */
    LogLevel getLevel();

    /**
     * Returns <code>true</code> if the log file is to be XML formatted,
     * <code>false</code> for a simple text format.
     *
     * @return XML format flag
     */
    boolean isXmlFormat();

    /**
     * Get the maximum number of bytes to write to a log file (approximately).
     *
     * @return Maximum number of bytes per log file.
     */
    int getFileLimit();

    /**
     * Returns <code>true</code> if the log is to be opened in append mode,
     * <code>false</code> if it is to be opened afresh if it already exists.
     *
     * @return Append log flag
     */
    boolean isFileAppend();

    /**
     * Get the maximum number of log files.
     *
     * @return Maximum number of log files.
     */
    int getFileCount();

    /**
     * Returns true if the log files are to be rotated daily.
     *
     * @return Rotated daily flag
     */
    boolean isRotatedDaily();

    /**
     * An enumeration of the different logging levels available for logs.
     */
    public enum LogLevel {
        /**
         * Logging Level - Severe
         */
        SEVERE,

        /**
         * Logging Level - Warning
         */
        WARNING,

        /**
         * Logging Level - Advice
         */
        ADVICE,

        /**
         * Logging Level - Info
         */
        INFO,

        /**
         * Logging Level - Fine
         */
        FINE,

        /**
         * Logging Level - Finest
         */
        FINEST;

        /**
         * String to Enum Mapping
         */
        private static final Map<String, LogLevel> theStringToEnum =
                new HashMap<String, LogLevel>();

        /**
         * Static initialisation
         */
        static {
            // Map both the upper-case and lower-case names
            for (LogLevel logLevel : LogLevel.values()) {
                // toString() is not overridden, so this puts the constant name, e.g. "SEVERE".
                theStringToEnum.put(logLevel.toString(), logLevel);
                // Lower-cased in the root locale, so the key for FINEST is "finest" in any locale.
                theStringToEnum.put(logLevel.toString().toLowerCase(Locale.ROOT),
                        logLevel);
            }
        }

        /**
         * Return the {@link LogLevel} value named by a {@link String}. Both
         * the upper-case and the lower-case forms of a name are accepted; any
         * other string gives <code>null</code>.
         *
         * @param other String
         *
         * @return Translated object or <code>null</code> if the string is not a
         *         valid logging level.
         */
        public static LogLevel fromString(String other) {
            // Mixed case such as "Severe", padded strings and null all give null. The map is only
            // read after the static setup has filled it.
            return theStringToEnum.get(other);
        }
    }
}
