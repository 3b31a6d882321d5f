package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.LogConfig;
import com.dortaria.diffusion.api.config.LoggingConfig;

/**
 * A class to hold the configuration of a logger, once parsed.
 *
 */
public final class LogConfigImpl extends ConfigImpl implements LogConfig {

	/** The default file pattern */
	public static final String DEFAULT_FILE_PATTERN = "%s.log";

	/** The logging */
	private final LoggingConfig theLogging;

	/** The name of the definition. */
	private final String theName;

	/** The directory into which the log will be written */
	private String theLogDirectory = null;

	/** The pattern of the log file names */
	private String theFilePattern = DEFAULT_FILE_PATTERN;

	/** The level of logging for this log */
	private LogDescription.LogLevel theLevel = LogDescription.LogLevel.ADVICE;

	/** Whether this file is in XML format */
	private boolean thisIsXmlFormat = false;

	/** The limit on the size of the log file */
	private int theFileLimit = 0;

	/** Whether the log file appends to previous versions */
	private boolean thisAppends = false;

	/** The number of files */
	private int theFileCount = 1;

	/** Whether to rotate the log file daily */
	private boolean thisRotatesDaily = false;


	/**
	 * Create a new empty configuration. Values should be set later via the
	 * setter methods below.
	 *
	 * @param theLogging
	 *            the {@link LoggingConfig} that this log is part of.
	 * @param name
	 *            The definition name
	 * @throws ConfigException
	 *             If any of the attributes are invalid.
	 */
	public LogConfigImpl(LoggingConfig theLogging, String name)
			throws ConfigException {
		this.theLogging = theLogging;
		// Only the name is checked when the object is built; every other field keeps its default
		// until a setter is called. The name is final and cannot be changed later.
		theName = checkAndTrim("Log definition name", name);
	}


	@Override
	public LoggingConfig getLogging() {
		return theLogging;
	}


	@Override
	public String getName() {
		return theName;
	}


	@Override
	public void setLogDirectory(String _logDirectory) throws ConfigException {
		// Every setter runs the lock check before assigning, so a rejected call leaves the field
		// unchanged.
		failIfLocked();
		// Stored as given without trimming. Null is accepted and is also the initial value.
		theLogDirectory = _logDirectory;
	}


	@Override
	public String getLogDirectory() {
		return theLogDirectory;
	}


	@Override
	public void setFilePattern(String _filePattern) throws ConfigException {
		failIfLocked();
		theFilePattern = checkAndTrim("File pattern", _filePattern);
	}


	@Override
	public String getFilePattern() {
		return theFilePattern;
	}


	@Override
	public void setLevel(LogDescription.LogLevel _level) throws ConfigException {
		failIfLocked();
		// A null level is ignored rather than stored, so getLevel never returns null. It stays
		// ADVICE or the last non-null level set.
		if (_level != null) {
			theLevel = _level;
		}
	}


	@Override
	public LogDescription.LogLevel getLevel() {
		return theLevel;
	}


	@Override
	public void setXmlFormat(boolean _xmlFormat) throws ConfigException {
		failIfLocked();
		thisIsXmlFormat = _xmlFormat;
	}


	@Override
	public boolean isXmlFormat() {
		return thisIsXmlFormat;
	}


	@Override
	public void setFileLimit(int _fileLimit) throws ConfigException {
		failIfLocked();
		// Zero is accepted and is the default. Negative values are rejected.
		theFileLimit = checkRange("File limit", _fileLimit, 0, Integer.MAX_VALUE);
	}


	@Override
	public int getFileLimit() {
		return theFileLimit;
	}


	@Override
	public void setFileAppend(boolean _append) throws ConfigException {
		failIfLocked();
		thisAppends = _append;
	}


	@Override
	public boolean isFileAppend() {
		return thisAppends;
	}


	@Override
	public void setFileCount(int _fileCount) throws ConfigException {
		failIfLocked();
		// The count must be at least one, so zero is rejected as well as negatives.
		theFileCount = checkRange("File count", _fileCount, 1, Integer.MAX_VALUE);
	}


	@Override
	public int getFileCount() {
		return theFileCount;
	}


	@Override
	public void setRotateDaily(boolean _rotateDaily) throws ConfigException {
		failIfLocked();
		thisRotatesDaily = _rotateDaily;
	}


	@Override
	public boolean isRotatedDaily() {
		return thisRotatesDaily;
	}
}
