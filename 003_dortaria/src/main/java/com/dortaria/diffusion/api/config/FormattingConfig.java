package com.dortaria.diffusion.api.config;

import java.text.DateFormat;

/**
 * Formatting configuration.
 *
 */
public interface FormattingConfig extends Config
{
    /** Date format. */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /** Time format. */
    public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

    /** Date-time format. */
    public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Timestamp format. */
    public static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Get configuration for entire configuration file.
     *
     * @return configuration for entire configuration file
     */
    public RootConfig getRoot();

    /**
     * Set format to use for {@code <date>} data type.
     *
     * @param dateFormat format as per {@link java.text.SimpleDateFormat}
     * @throws ConfigException on failure
     */
    public void setDateFormat(String dateFormat) throws ConfigException;

    /**
     * Get format to use for {@code <date>} data type.
     *
     * @return the currently used format
     */
    public String getDateFormat();

    /**
     * Create a new DateFormat for {@code <date>} data in the server's time zone
     * using the format returned by {@link #getDateFormat()}. The returned
     * DateFormat instance must have set the desired Locale and TimeZone before
     * parsing dates.
     *
     * @return A new DateFormat
     */
    public DateFormat newDateFormat();

    /**
     * Set format to use for {@code <datetime>} data type.
     *
     * @param dateTimeFormat format as per {@link java.text.SimpleDateFormat}
     * @throws ConfigException on failure
     */
    public void setDateTimeFormat(String dateTimeFormat) throws ConfigException;

    /**
     * Create a new DateFormat for {@code <datetime>} data in the server's time
     * zone, using the format returned by
     * {@link #getDateTimeFormat()}. The returned DateFormat
     * instance must have set the desired Locale and TimeZone before parsing
     * dates.
     *
     * @return A new DateFormat
     */
    public DateFormat newDateTimeFormat();

    /**
     * Get format to use for {@code <datetime>} data type.
     *
     * @return the currently used format
     */
    public String getDateTimeFormat();

    /**
     * Set format to use for {@code <time>} data type.
     *
     * @param timeFormat format as per {@link java.text.SimpleDateFormat}
     * @throws ConfigException on failure
     */
    public void setTimeFormat(String timeFormat) throws ConfigException;

    /**
     * Get format to use for {@code <time>} data type.
     *
     * @return the currently used format
     */
    public String getTimeFormat();

    /**
     * Create a new DateFormat for {@code <time>} data in the server's time zone
     * using the format returned by {@link #getTimeFormat()}. The returned
     * DateFormat instance must have set the desired Locale and TimeZone before
     * parsing dates.
     *
     * @return a new DateFormat
     */
    public DateFormat newTimeFormat();

    /**
     * Set format to use for {@code <timestamp>} data type.
     *
     * @param timestampFormat format as per {@link java.text.SimpleDateFormat}
     * @throws ConfigException on failure
     */
    public void setTimestampFormat(String timestampFormat) throws ConfigException;

    /**
     * Get format to use for {@code <timestamp>} data type.
     *
     * @return the currently used format
     */
    public String getTimestampFormat();

    /**
     * Create a new DateFormat for {@code <timestamp>} data, using
     * the format returned by {@link #getTimestampFormat()}
     *
     * @return a new DateFormat
     */
    public DateFormat newTimestampFormat();
}
