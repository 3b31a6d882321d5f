/*
 * Holds four date and time pattern strings (date, time, date-time and timestamp), each with a
 * default, and builds formatters from them on request. Every setter first checks the inherited
 * lock flag, then validates the pattern by constructing a SimpleDateFormat through
 * checkDateTimeFormat, and only then stores it, so a rejected pattern leaves the old one in place.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FormattingConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Formatting configuration for Diffusion.
 */
public final class FormattingConfigImpl extends ConfigImpl implements FormattingConfig {

    /**
     * These defaults stay in use until a setter replaces them, and the getters return the pattern
     * strings exactly as stored.
     */
    private String theDateFormat = "yyyy-MM-dd";
    private String theTimeFormat = "HH:mm:ss";
    private String theDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    private String theTimestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";

    @Override
    public void setDateFormat(String format)
        throws ConfigException {

        // The lock check comes first, so on a locked configuration even an invalid pattern is
        // reported as a lock failure. A null pattern becomes a ConfigException inside
        // checkDateTimeFormat.
        failIfLocked();
        checkDateTimeFormat(format);
        theDateFormat = format;
    }

    @Override
    public DateFormat newDateFormat() {
        // A fresh SimpleDateFormat is built on every call, so callers never share one;
        // SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat(theDateFormat);
    }

    @Override
    public void setDateTimeFormat(String format)
        throws ConfigException {

        failIfLocked();
        checkDateTimeFormat(format);
        theDateTimeFormat = format;
    }

    @Override
    public DateFormat newDateTimeFormat() {
        return new SimpleDateFormat(theDateTimeFormat);
    }

    @Override
    public void setTimeFormat(String format)
        throws ConfigException {

        failIfLocked();
        checkDateTimeFormat(format);
        theTimeFormat = format;
    }

    @Override
    public DateFormat newTimeFormat() {
        return new SimpleDateFormat(theTimeFormat);
    }

    @Override
    public void setTimestampFormat(String format)
        throws ConfigException {

        failIfLocked();
        checkDateTimeFormat(format);
        theTimestampFormat = format;
    }

    @Override
    public DateFormat newTimestampFormat() {
        return new SimpleDateFormat(theTimestampFormat);
    }

    @Override
    public String getDateFormat() {
        return theDateFormat;
    }

    @Override
    public String getDateTimeFormat() {
        return theDateTimeFormat;
    }

    @Override
    public String getTimeFormat() {
        return theTimeFormat;
    }

    @Override
    public String getTimestampFormat() {
        return theTimestampFormat;
    }
}
