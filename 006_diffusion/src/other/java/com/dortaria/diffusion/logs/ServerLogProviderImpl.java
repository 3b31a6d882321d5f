package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.LogConfig;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.properties.InternalProperties;

import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server log provider managing the console handler and the log files
 */
public final class ServerLogProviderImpl extends LogProviderImpl implements LogFileMXBean, Manageable {

	/** Management type for log files */
	static final String MANAGEMENT_TYPE = "Logs";

	/** Lowest level of the console and the log files */
	private Level theLowestLogLevel = Level.INFO;

	private ConsoleHandler theConsoleHandler;
	private Vector<LogFile> theLogFiles;
	private LogFile theServerLog;

	/**
	 * The custom levels are registered before any level name is parsed below.
	 */
	ServerLogProviderImpl() {

		// Initialise custom logging levels
		DiffusionLogLevel.initialiseCustomLoggingLevels();

		final LoggingConfig loggingConfig = ConfigManager.getConfig().getLogging();
		theLogFiles = new Vector< >(2);

		// Configure the root logger
		final LogWriter logger = getRootLogger();
		// This banner goes only to the console formatter. The build date is appended only when the
		// VM reports one.
		final StringBuffer buffer = new StringBuffer(100);
		buffer.append(InternalProperties.getProductName());
		buffer.append(" ");
		buffer.append(InternalProperties.getReleaseString());
		buffer.append(" \"").append(InternalProperties.getProductCodename()).append("\"");
		buffer.append(" - ");
		buffer.append("Build #").append(InternalProperties.getProductChangelist());
		buffer.append(" (").append(DiffusionVM.INSTANCE.getVMTypeName()).append(")");
		if (DiffusionVM.INSTANCE.getBuildDate() != null) {
			buffer.append(" (");
			buffer.append(DiffusionVM.INSTANCE.getBuildDate());
			buffer.append(") ");
		}

		theConsoleHandler = new ConsoleHandler();
		theConsoleHandler.setFormatter(new LogFormatter(buffer.toString()));

		Level level = null;
		String levelString = null;
		try {
			levelString = loggingConfig.getConsoleLogLevel().name();
			level = Level.parse(levelString);
		}
		catch (Throwable ex) {
			logger.warning("Console Log Level '" + levelString + "' is invalid - INFO assumed");
			level = Level.INFO;
		}

		theConsoleHandler.setLevel(level);
		logger.addHandler(theConsoleHandler);
		// The root logger must be at or below the lowest handler level, or records are dropped
		// before any handler sees them.
		resolveLowestLogLevel();

		if (DiffusionVM.INSTANCE.isUnknownVM()) {
			/* No point in continuing... */
			logger.severe("Set DiffusionVM Type before using logging");
			return;
		}
	}

	public void initialiseLogging(final LoggingConfig config) throws ConfigException {

		// Replace the file handler if required
		final LogFile oldLog = theServerLog;
		final String serverLog = config.getServerLog();
		final LogDescription serverLogDesc = config.getLog(serverLog);
		final Logger logger = ((LogWriterImpl) getRootLogger()).getLogger();

		if (serverLogDesc == null) {
			logger.warning("No server log has been configured");
		}
		else {
			try {
				// The new handler is added before the old one is removed, so server log output is
				// not lost during the swap.
				final FileHandler newHandler = createFileHandler(serverLogDesc, logger, true);
				logger.addHandler(newHandler);
			}
			catch (DiffusionException e) {
				// On failure the previous server log handler stays attached.
				throw new ConfigException("Unable to create new file handler for server log", e);
			}

			if (oldLog != null) {
				logger.removeHandler(oldLog.getFileHandler());
				oldLog.getFileHandler().close();
				theLogFiles.remove(oldLog);
			}
		}

		// Update the logger
		refreshLogLevels(config);
		LogWriterImpl.configure(config);

		// Clear the SLF4J logger cache
		SLF4JLogger.invalidateLoggers();

		// Schedule log rotation
		scheduleLogRotation();
	}

	/**
	 * Create a log file handler
	 *
	 * @param logDescription describing the log
	 * @param logger to which it should be added
	 *
	 * @throws ServerLogException
	 * @throws APIException
	 * @returns FileHandler
	 */
	public FileHandler createFileHandler(LogDescription logDescription, Logger logger)
			throws ServerLogException, APIException {

		final LogFile logFile = new LogFile(logger, logDescription);
		// Every created file is tracked so that level resolution, refreshes and rotation include
		// it.
		theLogFiles.add(logFile);

		return logFile.getFileHandler();
	}

	/**
	 * Create a log file handler
	 *
	 * @param logDescription describing the log
	 * @param logger to which it should be added
	 *
	 * @throws ServerLogException
	 * @throws APIException
	 * @returns FileHandler
	 */
	synchronized FileHandler createFileHandler(LogDescription logDescription, Logger logger, boolean isServerLog)
			throws ServerLogException, APIException {

		final FileHandler handler = createFileHandler(logDescription, logger);
		if (handler != null && isServerLog) {
			// lastElement() is the file just appended by the overload above.
			theServerLog = theLogFiles.lastElement();
		}

		return handler;
	}

	/**
	 * Resolve the lowest Log Level of the Console and Log Files
	 */
	void resolveLowestLogLevel() {

		// Start with the highest level
		theLowestLogLevel = Level.SEVERE;

		// Worse case this will remain the lowest level...
		if (theConsoleHandler != null) {
			final Level level = theConsoleHandler.getLevel();
			// A console handler with a null level is skipped; file handlers are assumed to have a
			// level.
			if (level != null && level.intValue() < theLowestLogLevel.intValue()) {
				theLowestLogLevel = level;
			}
		}

		// Check the Log File Levels
		for (LogFile logFile : theLogFiles) {
			if (theLowestLogLevel.intValue() > logFile.getFileHandler().getLevel().intValue()) {
				theLowestLogLevel = logFile.getFileHandler().getLevel();
			}
		}

		// Set the new log level
		getRootLogger().setLevel(theLowestLogLevel);
	}

	/**
	 * @return the lowest log level
	 */
	Level getLowestLogLevel() {
		return theLowestLogLevel;
	}

	/**
	 * Get the name of this management object
	 */
	@Override
	public String getManagementName() {
		return "Console";
	}

	/**
	 * Get the type of this management object
	 */
	@Override
	public String getManagementType() {
		return MANAGEMENT_TYPE;
	}

	/**
	 * @return the server log instance
	 */
	public LogFile getServerLog() {
		return theServerLog;
	}

	/**
	 * Create a Console Handler with the same level configuration
	 *
	 * @return ConsoleHandler
	 */
	ConsoleHandler createConsoleHandler() {

		// Create a new Console Handler
		final ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(new PublisherLogFormatter());
		// Copies the console level as it is now; later console level changes are not applied to
		// this handler.
		consoleHandler.setLevel(theConsoleHandler.getLevel());

		return consoleHandler;
	}

	/**
	 * Return the internal console handler
	 *
	 * @return console log that we've created
	 */
	ConsoleHandler getConsoleHandler() {
		return theConsoleHandler;
	}

	/**
	 * Remove the Console Handler
	 */
	public void removeConsoleHandler() {
		getRootLogger().removeHandler(theConsoleHandler);
	}

	@Override
	public String getLogLevel() {
		return getConsoleHandler().getLevel().getLocalizedName();
	}

	@Override
	public void setLogLevel(String newLevel) {
		try {
			// Upper-casing lets "fine" parse. An unknown name is logged and the level stays
			// unchanged; a null argument throws.
			setConsoleLogLevel(Level.parse(newLevel.toUpperCase()));
		}
		catch (final IllegalArgumentException ex) {
			getRootLogger().warning(String.format("Cannot parse Level \"%s\": %s", newLevel, ex.toString()));
		}
	}

	void setConsoleLogLevel(Level level) {
		if (theConsoleHandler != null) {
			theConsoleHandler.setLevel(level);
			getRootLogger().log(level, "Console Log level changed to " + level.getName() , null);

			// Recalculate lowest log level
			resolveLowestLogLevel();
		}
	}

	private void refreshLogLevels(LoggingConfig config) {
		if (theConsoleHandler != null) {
			Level level = null;
			String levelString = null;
			try {
				levelString = config.getConsoleLogLevel().name();
				level = Level.parse(levelString);
			}
			catch (Exception ex) {
				getRootLogger().warning("Console Log Level '" + levelString + "' is invalid - INFO assumed");
				level = Level.INFO;
			}
			theConsoleHandler.setLevel(level);
		}

		for (LogFile logFile : theLogFiles) {
			final String logName = logFile.getLogDescription().getName();
			// Every tracked log file needs a matching configured log with a level, or this loop
			// throws.
			final LogConfig logConfig = config.getLog(logName);
			logFile.setFileLogLevel(Level.parse(logConfig.getLevel().name()));
		}

		resolveLowestLogLevel();
	}

	/**
	 * Schedule the log file for rotation
	 */
	public void scheduleLogRotation() {
		for (LogFile logFiles : theLogFiles) {
			// A period of zero or less means no rotation. The initial delay of 0 runs the first
			// rotation straight away.
			if (logFiles.getLogDescription().getRotationPeriod() > 0) {
				try {
					ThreadService.schedule(
						logFiles,
						0L,
						logFiles.getLogDescription().getRotationPeriod(),
						logFiles.getLogDescription().getRotationTimeUnit(),
						true
					);
				}
				catch (APIException e) {
					getRootLogger().warning("Unable to schedule log rotation.", e);
				}
			}
		}
	}

	@Override
	public String getFilename() {
		return "stdout";
	}

	@Override
	public LogDescription getDescription() {
		return null;
	}
}
