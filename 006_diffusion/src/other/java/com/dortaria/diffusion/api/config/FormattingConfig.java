package com.dortaria.diffusion.api.config;

import java.text.DateFormat;

/**
 * Interface through which the Formatting configuration may be modified.
 */
public interface FormattingConfig extends Config {

    /**
     * Date-only format (yyyy-MM-dd).
     */
    static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Time-only format (HH:mm:ss).
     */
    static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

    /**
     * Date and time format (yyyy-MM-dd HH:mm:ss).
     */
    static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Date, time, and milliseconds format (yyyy-MM-dd HH:mm:ss.SSS).
     */
    static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Get the configuration root.
     */
    @Deprecated
    RootConfig getRoot();

    /**
     * Sets the date-only format for formatting dates.
     *
     * @param format The date format.
     */
    void setDateFormat(String format) throws ConfigException;

    /**
     * Returns the current date-only format for formatting dates.
     *
     * @return The date format.
     */
    String getDateFormat();

    /**
     * Creates a {@link DateFormat} object which will format a date according to the configured date format.
     *
     * @return a new {@link DateFormat} object configured to use the date format.
     */
    DateFormat newDateFormat();

    /**
     * Creates a {@link DateFormat} object which will format a date format according to the configured
     * date and time format.
     *
     * @return a new {@link DateFormat} object configured to use the date and time format.
     */
    DateFormat newDateTimeFormat();

    /**
     * Sets the date and time format for formatting dates.
     *
     * @param format The date and time format.
     */
    void setDateTimeFormat(String format) throws ConfigException;

    /**
     * Returns the current date and time format for formatting dates.
     *
     * @return The date and time format.
     */
    String getDateTimeFormat();

    /**
     * Sets the time-only format for formatting dates.
     *
     * @param format The time format.
     */
    void setTimeFormat(String format) throws ConfigException;

    /**
     * Returns the current time-only format for formatting dates.
     *
     * @return The time format.
     */
    String getTimeFormat();

    /**
     * Creates a {@link DateFormat} object which will format a date according to the configured time format.
     *
     * @return A new {@link DateFormat} object configured to use the time format.
     */
    DateFormat newTimeFormat();

    /**
     * Sets the time-stamp format for formatting dates.
     *
     * @param format The time-stamp format.
     */
    void setTimestampFormat(String format) throws ConfigException;

    /**
     * Returns the current time-stamp format for formatting dates.
     *
     * @return The time-stamp format.
     */
    String getTimestampFormat();

    /**
     * Creates a {@link DateFormat} object which will format a date and time according to the configured time-stamp
     * format.
     *
     * @return A new {@link DateFormat} object configured to use the time-stamp format.
     */
    DateFormat newTimestampFormat();
}
