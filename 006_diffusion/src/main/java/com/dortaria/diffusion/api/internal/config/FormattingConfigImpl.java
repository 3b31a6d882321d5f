/*
 * Holds four date and time pattern strings for the root config and hands out formatters built from
 * them. The constructor sets defaults, and each setter goes through the same steps: a lock check,
 * then ignoring null, then a trial SimpleDateFormat build that rejects bad patterns before
 * storing. Each new...Format method builds a fresh SimpleDateFormat from the current pattern, so a
 * formatter made earlier keeps its old pattern after a later setter call.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FormattingConfig;
import com.dortaria.diffusion.api.config.RootConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * An implementation of {@link FormattingConfig}
 * 
 */
public final class FormattingConfigImpl extends ConfigImpl implements
	FormattingConfig {

	/**
	 * The {@link RootConfig} that owns this {@link FormattingConfig}
	 */
	private final RootConfig theOwner;

	/**
	 * The current date format configuration.
	 */
	private String theDateFormat;

	/**
	 * The current time format configuration.
	 */
	private String theTimeFormat;

	/**
	 * The current date time format configuration.
	 */
	private String theDateTimeFormat;

	/**
	 * The current timestamp format configuration.
	 */
	private String theTimestampFormat;

	/**
	 * Create a {@link FormattingConfig} instance.
	 */
	public FormattingConfigImpl(RootConfig owner) {

		theOwner = owner;
		// set the initial defaults
		theDateFormat = "yyyy-MM-dd";
		theTimeFormat = "HH:mm:ss";
		theDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
		// The timestamp default is the date-time pattern plus ".SSS", adding milliseconds, for
		// example 12:30:05.007.
		theTimestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";
	}

	/**
	 * @see FormattingConfig#getRoot()
	 */
	@Override
	public RootConfig getRoot() {

		return theOwner;
	}

	/**
	 * @see FormattingConfig#setDateFormat(String)
	 */
	@Override
	public void setDateFormat(String format) throws ConfigException {

		// The lock check runs before the null test, so a locked config is checked even when the
		// argument is null.
		failIfLocked();
		// Null leaves the current pattern unchanged rather than clearing it.
		if (format != null) {
			try {
				// The instance is built only to validate the pattern and is discarded; a pattern
				// SimpleDateFormat cannot parse throws before the field is assigned, so the old
				// pattern survives.
				new SimpleDateFormat(format);
				theDateFormat = format;
			} catch (Exception ex) {
				// The underlying exception is not kept; only the rejected pattern appears in the
				// message.
				throw new ConfigException("Illegal date format " + format);
			}
		}
	}

	/**
	 * @see FormattingConfig#newDateFormat()
	 */
	@Override
	public DateFormat newDateFormat() {

		// A new instance on every call means SimpleDateFormat, which is mutable, is never shared
		// between callers.
		return new SimpleDateFormat(theDateFormat);
	}

	/**
	 * @see FormattingConfig#setDateTimeFormat(String)
	 */
	@Override
	public void setDateTimeFormat(String format) throws ConfigException {

		// Same lock, null and validation steps as setDateFormat, for the date-time pattern.
		failIfLocked();
		if (format != null) {
			try {
				new SimpleDateFormat(format);
				theDateTimeFormat = format;
			} catch (Exception ex) {
				throw new ConfigException("Illegal dateTime format " + format);
			}
		}
	}

	/**
	 * @see FormattingConfig#newDateTimeFormat()
	 */
	@Override
	public DateFormat newDateTimeFormat() {

		return new SimpleDateFormat(theDateTimeFormat);
	}

	/**
	 * @see FormattingConfig#setTimeFormat(String)
	 */
	@Override
	public void setTimeFormat(String format) throws ConfigException {

		// Same lock, null and validation steps as setDateFormat, for the time pattern.
		failIfLocked();
		if (format != null) {
			try {
				new SimpleDateFormat(format);
				theTimeFormat = format;
			} catch (Exception ex) {
				throw new ConfigException("Illegal time format " + format);
			}
		}
	}

	/**
	 * @see FormattingConfig#newTimeFormat()
	 */
	@Override
	public DateFormat newTimeFormat() {

		return new SimpleDateFormat(theTimeFormat);
	}

	/**
	 * @see FormattingConfig#setTimestampFormat(String)
	 */
	@Override
	public void setTimestampFormat(String format) throws ConfigException {

		// Same lock, null and validation steps as setDateFormat, for the timestamp pattern.
		failIfLocked();
		if (format != null) {
			try {
				new SimpleDateFormat(format);
				theTimestampFormat = format;
			} catch (Exception ex) {
				throw new ConfigException("Illegal timestamp format " + format);
			}
		}
	}

	/**
	 * @see FormattingConfig#newTimestampFormat()
	 */
	@Override
	public DateFormat newTimestampFormat() {

		return new SimpleDateFormat(theTimestampFormat);
	}

	/**
	 * @see FormattingConfig#getDateFormat()
	 */
	@Override
	public String getDateFormat() {

		return theDateFormat;
	}

	/**
	 * @see FormattingConfig#getDateTimeFormat()
	 */
	@Override
	public String getDateTimeFormat() {

		return theDateTimeFormat;
	}

	/**
	 * @see FormattingConfig#getTimeFormat()
	 */
	@Override
	public String getTimeFormat() {

		return theTimeFormat;
	}

	/**
	 * @see FormattingConfig#getTimestampFormat()
	 */
	@Override
	public String getTimestampFormat() {

		return theTimestampFormat;
	}
}
