package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.exceptions.UncheckedInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * General logging class
 *
 */
public class LogWriterImpl implements LogWriter {

	/**
	 * Read once when the class loads; each writer built by the public constructor copies this
	 * value, so later configuration changes never affect it.
	 */
	private static boolean LOG_THREAD_NAME = ConfigManager.getConfig().getLogging().isLoggingThreadNames();

	@GuardedBy("LogWriterImpl.class")
	private static AsyncLoggingService theLoggingService;

	final private Logger theLogger;
	final private AsyncLoggingService asyncLogging;
	final private boolean logThreadName;

	static synchronized void configure(LoggingConfig config) {

		// Start the logging service if required
		if (config.isAsyncLogging()) {

			// The service is stored only after start(), so a writer never captures a service that
			// has not started.
			if (theLoggingService == null) {
				AsyncLoggingService service = new AsyncLoggingService();
				service.start();
				theLoggingService = service;
			}
		}
		else {
			// Writers built earlier keep the service reference they captured; halting here does
			// not change the field they hold.
			stopLoggingService();
		}
	}

	static synchronized void stopLoggingService() {

		if (theLoggingService != null) {
			try {
				theLoggingService.halt();
				// Cleared only after halt() returns; if halt is interrupted, the field keeps the
				// service and the interruption is rethrown unchecked.
				theLoggingService = null;
			}
			catch (InterruptedException e) {
				throw new UncheckedInterruptedException(e);
			}
		}
	}

	private static synchronized AsyncLoggingService currentLoggingService() {
		return theLoggingService;
	}

	/**
	 * Construct the log writer
	 *
	 * @param name of the log
	 */
	public LogWriterImpl(String name) {
		// Takes whatever service is current at construction time, or null for synchronous logging;
		// later configure calls do not change this writer's mode.
		this(Logger.getLogger(name), currentLoggingService(), LOG_THREAD_NAME);
	}

	LogWriterImpl(Logger logger, AsyncLoggingService asyncLogging, boolean logThreadName) {
		theLogger = logger;
		this.asyncLogging = asyncLogging;
		this.logThreadName = logThreadName;
	}

	/**
	 * A synchronous writer queues nothing, so it always reports empty.
	 */
	public Boolean isEmpty() {

		if (asyncLogging != null) {
			return asyncLogging.isLoggingServiceEmpty();
		}

		return true;
	}

	/**
	 * Get the logger
	 *
	 * @return logger
	 */
	public final Logger getLogger() {
		return theLogger;
	}

	/**
	 * Use parent handlers
	 *
	 * @param value to be used
	 */
	public final void setUseParentHandlers(boolean value) {
		theLogger.setUseParentHandlers(value);
	}

	/**
	 * Set the parent logger
	 *
	 * @param logger to be used as parent
	 */
	public final void setParent(LogWriterImpl logger) {
		// A null parent is ignored and the current parent is kept.
		if (logger != null) {
			theLogger.setParent(logger.getLogger());
		}
	}

	/**
	 * Add a handler to this logger
	 *
	 * @param handler Handler to add
	 */
	@Override
	public final void addHandler(Handler handler) {
		theLogger.addHandler(handler);
	}

	/**
	 * Remove a handler from this logger
	 *
	 * @param handler Handler to remove
	 */
	@Override
	public final void removeHandler(Handler handler) {
		theLogger.removeHandler(handler);
	}

	@Override
	public final void setLevel(Level level) {
		theLogger.setLevel(level);
	}

	@Override
	public Level getLevel() {
		return theLogger.getLevel();
	}

	@Override
	public final void finest(String message) {
		// The overloads without a throwable pass null, so the level check happens once, in the
		// two-argument form.
		finest(message, null);
	}

	@Override
	public final void finest(String message, Throwable t) {
		// Checking the level first skips the thread-name lookup and record creation for messages
		// that would be filtered anyway.
		if (isFinestLogging()) {
			log(Level.FINEST, message, t);
		}
	}

	@Override
	public final void fine(String message) {
		fine(message, null);
	}

	@Override
	public final void fine(String message, Throwable t) {
		if (isFineLogging()) {
			log(Level.FINE, message, t);
		}
	}

	@Override
	public final void info(String message) {
		if (isInfoLogging()) {
			log(Level.INFO, message, null);
		}
	}

	@Override
	public final void advice(String message) {
		advice(message, null);
	}

	@Override
	public final void advice(String message, Throwable t) {
		if (isAdviceLogging()) {
			log(DiffusionLogLevel.ADVICE, message, t);
		}
	}

	@Override
	public final void warning(String message) {
		warning(message, null);
	}

	@Override
	public final void warning(String message, Throwable t) {
		if (isWarningLogging()) {
			log(Level.WARNING, message, t);
		}
	}

	@Override
	public final void severe(String message) {
		severe(message, null);
	}

	@Override
	public final void severe(String message, Throwable t) {
		if (isSevereLogging()) {
			log(Level.SEVERE, message, t);
		}
	}

	/**
	 * Log a message in a certain level
	 *
	 * @param level of the message
	 * @param message to be logged
	 * @param throwable associated with this message
	 */
	@Override
	public void log(Level level, String message, Throwable throwable ) {
		String callerThreadName;
		if (logThreadName) {
			callerThreadName = Thread.currentThread().getName();
		}
		else {
			callerThreadName = "";
		}

		// Split an optional message id from the message text
		final int delimiterIndex = I18nUtils.findIdDelimiter(message);
		// A negative index means there is no id, so the id is empty and substring(0) keeps the
		// whole message. With the delimiter at index 4, the id is characters 0 to 3 and the text
		// starts at index 5.
		final String id = delimiterIndex >= 0 ? message.substring(0, delimiterIndex) : "";
		final String messageWithoutId = message.substring(delimiterIndex + 1);

		final LogRecord logRecord = new DiffusionLogRecord(level, messageWithoutId, id, callerThreadName, throwable);
		final LogCommand logCommand = LogCommand.create(theLogger, logRecord);

		// With a service the command is queued; without one it runs on the caller's thread before
		// log returns.
		if (asyncLogging != null) {
			asyncLogging.log(logCommand);
		}
		else {
			logCommand.run();
		}
	}

	/* Queries */

	@Override
	public final boolean isFineLogging() {
		return isLoggable(Level.FINE);
	}

	@Override
	public final boolean isInfoLogging() {
		return isLoggable(Level.INFO);
	}

	@Override
	public final boolean isAdviceLogging() {
		return isLoggable(DiffusionLogLevel.ADVICE);
	}

	@Override
	public final boolean isWarningLogging() {
		return isLoggable(Level.WARNING);
	}

	@Override
	public final boolean isSevereLogging() {
		return isLoggable(Level.SEVERE);
	}

	@Override
	public final boolean isFinestLogging() {
		return isLoggable(Level.FINEST);
	}

	/**
	 * Check if we should be logging at this log level
	 *
	 * @param level to check
	 */
	protected boolean isLoggable(Level level) {
		return theLogger.isLoggable(level);
	}
}
