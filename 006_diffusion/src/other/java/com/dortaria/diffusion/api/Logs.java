package com.dortaria.diffusion.api;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.LogConfig;
import com.dortaria.diffusion.logs.DiffusionLogLevel;
import com.dortaria.diffusion.logs.InternalLogs;
import com.dortaria.diffusion.logs.LogWriterImpl;
import com.dortaria.diffusion.logs.ServerLogException;
import com.dortaria.diffusion.logs.ServerLogs;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Logging for the Diffusion server. This uses java.util.logging and can be configured to log to any logging handler
 * required by the user.
 *
 */
public final class Logs {

    /**
     * This class has only static methods, and the private constructor stops instances being made.
     */
    private Logs() {
    }

    /**
     * Looked up on every call rather than cached, so each method acts on whatever root logger the
     * provider returns at that moment.
     */
    private static LogWriter getLogger() {
        return InternalLogs.getLogProvider().getRootLogger();
    }

    /**
     * Adds a log handler to get output from the root logger.
     *
     * @param handler
     *            The <code>Handler</code> to add.
     */
    public static void addHandler(Handler handler) {
        // Goes straight to the provider rather than through getLogger, which reaches the same root
        // logger.
        InternalLogs.getLogProvider().getRootLogger().addHandler(handler);
    }

    /**
     * Removes a log handler previously added via {@link #addHandler(Handler)}
     *
     * @param handler
     *            The <code>Handler</code> to remove.
     */
    public static void removeHandler(Handler handler) {
        InternalLogs.getLogProvider().getRootLogger().removeHandler(handler);
    }

    /**
     * Write a Severe message to the root logger.
     *
     * @param msg The Severe message to log.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void severe(String msg) {
        getLogger().severe(msg);
    }

    /**
     * Write a Severe message to the root logger.
     *
     * @param msg The Severe message to log.
     * @param thrown The associated throwable.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void severe(String msg, Throwable thrown) {
        getLogger().severe(msg, thrown);
    }

    /**
     * Write a Warning message to the root logger.
     *
     * @param msg The Warning message to log.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void warning(String msg) {
        getLogger().warning(msg);
    }

    /**
     * Write a Warning message to the root logger.
     *
     * @param msg The Warning message to log.
     * @param thrown The associated throwable.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void warning(String msg, Throwable thrown) {
        getLogger().warning(msg, thrown);
    }

    /**
     * Write an Advice message to the root logger.
     *
     * @param msg The Advice message to log.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void advice(String msg) {
        getLogger().advice(msg);
    }

    /**
     * Write an Advice message to the root logger.
     *
     * @param msg The Advice message to log.
     * @param thrown The associated throwable.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void advice(String msg, Throwable thrown) {
        getLogger().advice(msg, thrown);
    }

    /**
     * Write an Advice message to the root logger. The first argument is ignored.
     *
     * @param classname
     *            Not used.
     * @param msg
     *            The Advice message to log.
     * @param thrown
     *            The associated throwable.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void advice(Object classname, String msg, Throwable thrown) {
        // classname is accepted only to keep the three-argument signature and takes no part in the
        // output.
        getLogger().advice(msg, thrown);
    }

    /**
     * Write an Info message to the root logger.
     *
     * @param msg The Info message to log.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void info(String msg) {
        getLogger().info(msg);
    }

    /**
     * Write a Fine message to the root logger.
     *
     * @param msg The Fine message to log.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void fine(String msg) {
        getLogger().fine(msg);
    }

    /**
     * Write a Fine message to the root logger.
     *
     * @param msg The Fine message to log.
     * @param thrown The associated throwable.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void fine(String msg, Throwable thrown) {
        getLogger().fine(msg, thrown);
    }

    /**
     * Write a Finest message to the root logger.
     *
     * @param msg The Finest message to log.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void finest(String msg) {
        getLogger().finest(msg);
    }

    /**
     * Write a Finest message to the root logger.
     *
     * @param msg The Finest message to log.
     * @param thrown The associated throwable.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void finest(String msg, Throwable thrown) {
        getLogger().finest(msg, thrown);
    }

    /**
     * Check if the root Severe Logging is active.
     *
     * @return TRUE Active, FALSE Not Active
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static boolean isSevereLogging() {
        return getLogger().isSevereLogging();
    }

    /**
     * Check if the root Warning Logging is active.
     *
     * @return TRUE Active, FALSE Not Active
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static boolean isWarningLogging() {
        return getLogger().isWarningLogging();
    }

    /**
     * Check if the root Advice Logging is active.
     *
     * @return TRUE Active, FALSE Not Active
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static boolean isAdviceLogging() {
        return getLogger().isAdviceLogging();
    }

    /**
     * Check if the root Info Logging is active.
     *
     * @return TRUE Active, FALSE Not Active
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static boolean isInfoLogging() {
        return getLogger().isInfoLogging();
    }

    /**
     * Check if the root Fine Logging is active.
     *
     * @return TRUE Active, FALSE Not Active
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static boolean isFineLogging() {
        return getLogger().isFineLogging();
    }

    /**
     * Check if the root Finest Logging is active.
     *
     * @return TRUE Active, FALSE Not Active
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static boolean isFinestLogging() {
        return getLogger().isFinestLogging();
    }

    /**
     * Set the logging level for the root logger.
     *
     * @param level The new logging level.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static void setLevel(Level level) {
        // Changes the level of the root logger that every static method in this class writes to,
        // so it affects all of them.
        getLogger().setLevel(level);
    }

    /**
     * Get the logging level of the root logger.
     *
     * @return The current logging level.
     * @deprecated Use {@link #addHandler(Handler)} or {@link #createLog(String)} with an appropriate handler
     */
    @Deprecated
    public static Level getLevel() {
        return getLogger().getLevel();
    }

    /**
     * Factory Method for creating a new log from the named log configuration.
     *
     * @param name The name of the log configuration.
     * @return A configured log writer.
     * @throws APIException If the log configuration cannot be found or the log cannot be created.
     */
    public static LogWriter createLog(String name) throws APIException {
        // The name is looked up in the logging section of the current configuration. A null result
        // means no log of that name is configured.
        LogConfig config = ConfigManager.getConfig().getLogging().getLog(name);
        // A missing configuration is reported as an APIException carrying the name, instead of
        // passing null to the overload below.
        if (config == null) {
            throw new APIException("Unable to find log configuration " + name);
        }

        return createLog(config);
    }

    /**
     * Factory Method for creating a new log from a log description.
     *
     * @param logDescription A description of the log.
     * @return A configured log writer.
     * @throws APIException if the file handler for the log cannot be created.
     */
    public static LogWriter createLog(LogDescription logDescription) throws APIException {
        // A new writer object is made on each call. Nothing here reuses one made earlier for the
        // same name.
        LogWriterImpl logger = new LogWriterImpl(logDescription.getName());
        // Detach from the parent and stop using parent handlers, so records go only to this log's
        // file handler and not also to the root logger's handlers.
        logger.setParent(null);
        logger.setUseParentHandlers(false);
        try {
            // The handler is added before the level is set. If creating it fails, the writer is
            // dropped and never returned.
            logger.addHandler(ServerLogs.instance().createFileHandler(logDescription, logger.getLogger()));
            // The LogLevel constant name, for example "ADVICE", is handed to
            // DiffusionLogLevel.parse to get the matching Level.
            logger.setLevel(DiffusionLogLevel.parse(logDescription.getLevel().name()));
            return logger;
        }
        catch (ServerLogException e) {
            throw new APIException(e.getMessage());
        }
    }

} // Logs
