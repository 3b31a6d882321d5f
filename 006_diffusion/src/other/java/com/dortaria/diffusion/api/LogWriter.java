package com.dortaria.diffusion.api;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 *
 * <p>
 * LogWriter is a logger whose output goes to the handlers added to it.
 * </p>
 *
 */
public interface LogWriter
{
    /**
     * Adds a log handler to get output from this writer
     *
     * @param handler
     *            The <code>Handler</code> to add to this writer.
     */
    void addHandler(Handler handler);

    /**
     * Removes a log handler previously added to this writer via {@link #addHandler(Handler)}
     *
     * @param handler
     *            The <code>Handler</code> to remove from this writer.
     */
    void removeHandler(Handler handler);

    /**
     * Sets the logging level of this writer.
     *
     * @param newLevel
     *            new java.util.logging.Level
     * @deprecated Maintained only for legacy support.
     */
    @Deprecated
    public void setLevel(Level newLevel);

    /**
     * Gets the currently set logging level.
     *
     * @return The current logging level.
     * @deprecated Maintained only for legacy support.
     */
    @Deprecated
    public Level getLevel();

    /**
     * Logs a message at severe level.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void severe(String message);

    /**
     * Logs a message and throwable at severe level.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void severe(String message, Throwable throwable);

    /**
     * Logs a message at warning level.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void warning(String message);

    /**
     * Logs a message and throwable at warning level.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void warning(String message, Throwable throwable);

    /**
     * Logs a message at advice level.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void advice(String message);

    /**
     * Logs a message and throwable at advice level.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void advice(String message, Throwable throwable);

    /**
     * Logs a message at info level.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void info(String message);

    /**
     * Logs a message at fine level.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void fine(String message);

    /**
     * Logs a message and throwable at fine level.
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void fine(String message, Throwable throwable);

    /**
     * Logs a message at finest level.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void finest(String message);

    /**
     * Logs a message and throwable at finest level.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public void finest(String message, Throwable throwable);

    /**
     * Returns true if Log has severe set.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public boolean isSevereLogging();

    /**
     * Returns true if Log has warning set.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public boolean isWarningLogging();

    /**
     * Returns true if Log has advice set.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public boolean isAdviceLogging();

    /**
     * Returns true if Log has info set.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public boolean isInfoLogging();

    /**
     * Returns true if Log has fine set.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public boolean isFineLogging();

    /**
     * Returns true if Log has finest set.
     *
     * @deprecated Maintained only for legacy support - use default log handlers and/or add custom log handlers.
     */
    @Deprecated
    public boolean isFinestLogging();

    /**
     * Logs a message with the specified log level and exception.
     *
     * @param level
     *            The logging level for the message.
     * @param message
     *            The message to which the logging level applies.
     * @param throwable
     *            The throwable cause of the logging message.
     */
	@Deprecated
	void log(Level level, String message, Throwable throwable);
}
