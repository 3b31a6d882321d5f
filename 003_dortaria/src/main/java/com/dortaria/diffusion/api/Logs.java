package com.dortaria.diffusion.api;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.LogConfig;
import com.dortaria.diffusion.logs.DiffusionLogLevel;
import com.dortaria.diffusion.logs.InternalLogs;
import com.dortaria.diffusion.logs.LogWriterImpl;
import com.dortaria.diffusion.logs.ServerLogException;
import com.dortaria.diffusion.logs.ServerLogProvider;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * <b>Diffusion</b> facility for logging traces in a standard way.
 */
public final class Logs {
    /**
     * Restricted constructor
     */
    private Logs() {
    }

    /**
     * Single access point to the real log provider.
     *
     * @return Log writer
     */
    private static LogWriter getLogger() {
        // The writer is looked up on every call and not cached, so each static method acts on
        // whatever InternalLogs returns at that moment.
        return InternalLogs.getLogger();
    }

    /**
     * Adds a Java {@link Handler Handler} to the internal logs.
     *
     * @param handler Handler to add.
     */
    public static void addHandler(Handler handler) {
        // Handlers are added to the internal logs only. Writers from createLog are built with no
        // parent and do not use parent handlers.
        InternalLogs.addHandler(handler);
    }

    /**
     * Removes a Java {@link Handler} from the internal logs.
     *
     * @param handler Handler to remove.
     *
     * @see LogWriter#removeHandler(Handler)
     */
    public static void removeHandler(Handler handler) {
        InternalLogs.removeHandler(handler);
    }

    /**
     * Records a severe message (meaning failure) and includes the Throwable
     * passed in as an extra parameter.
     *
     * @param message
     *            Message to record
     * @param throwable
     *            Extra parameter to log - particularly useful when recording
     *            exceptions
     */
    @Deprecated
    public static void severe(String message, Throwable throwable) {
        // Level filtering is left to the writer, so the caller has already built the message and
        // throwable even when SEVERE is off.
        getLogger().severe(message, throwable);
    }

    /**
     * Records a severe message (meaning failure) and includes the Throwable
     * passed in as an extra parameter.
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     * @param throwable
     *            Extra parameter to log - particularly useful when recording
     *            exceptions
     */
    @Deprecated
    public static void severe(Object owner, String message, Throwable throwable) {
        getLogger().severe(owner, message, throwable);
    }

    /**
     * Records a severe message (meaning failure).
     *
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void severe(String message) {
        getLogger().severe(message);
    }

    /**
     * Records a severe message (meaning failure).
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void severe(Object owner, String message) {
        getLogger().severe(owner, message);
    }

    /**
     * The same logic as with {@link #severe(String)}, except for the
     * severity level at which it is reported.
     *
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void warning(String message) {
        getLogger().warning(message);
    }

    /**
     * The same logic as with {@link #severe(String, Throwable)}, except for
     * the severity level at which it is reported.
     *
     * @param message
     *            Message to record
     * @param throwable
     *            Extra information to log with the warning
     */
    @Deprecated
    public static void warning(String message, Throwable throwable) {
        getLogger().warning(message, throwable);
    }

    /**
     * The same logic as with {@link #severe(Object, String, Throwable)},
     * except for the severity level at which it is reported.
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     * @param throwable
     *            Extra information to log with the warning
     */
    @Deprecated
    public static void warning(Object owner, String message, Throwable throwable) {
        getLogger().warning(owner, message, throwable);
    }

    /**
     * The same logic as with {@link #severe(Object, String)}, except for the
     * severity level at which it is reported.
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void warning(Object owner, String message) {
        getLogger().warning(owner, message);
    }

    /**
     * The same logic as with {@link #severe(String)}, except for the
     * severity level at which it is reported.
     *
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void advice(String message) {
        getLogger().advice(message);
    }

    /**
     * The same logic as with {@link #severe(String, Throwable)},
     * except for the severity level at which it is reported.
     *
     * @param message
     *            Message to record
     * @param throwable
     *            Extra information to log with the Advice
     */
    @Deprecated
    public static void advice(String message, Throwable throwable) {
        getLogger().advice(message, throwable);
    }

    /**
     * The same logic as with {@link #severe(Object, String)}, except for the
     * severity level at which it is reported.
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void advice(Object owner, String message) {
        getLogger().advice(owner, message);
    }

    /**
     * The same logic as {@link #severe(Object, String, Throwable)}, except
     * for the severity level at which it is reported.
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     * @param throwable
     *            Extra information to log with the Advice
     */
    @Deprecated
    public static void advice(Object owner, String message, Throwable throwable) {
        getLogger().advice(owner, message, throwable);
    }

    /**
     * The same logic as with {@link #severe(Object, String)},
     * except for the severity level at which it is reported.
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void info(Object owner, String message) {
        getLogger().info(owner, message);
    }

    /**
     * The same logic as with {@link #severe(String)}, except for the severity
     * level at which it is reported.
     *
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void info(String message) {
        getLogger().info(message);
    }

    /**
     * The same logic as with {@link #severe(Object, String)},
     * except for the severity level at which it is reported.
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void fine(Object owner, String message) {
        getLogger().fine(owner, message);
    }

    /**
     * The same logic as with {@link #severe(String)}, except for
     * the severity level at which it is reported.
     *
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void fine(String message) {
        // Check isFineLogging() first when the message is costly to build, since the argument is
        // evaluated before this call.
        getLogger().fine(message);
    }

    /**
     * The same logic as with {@link #severe(String, Throwable)}, except for
     * the severity level at which it is reported.
     *
     * @param message
     *            Message to record
     * @param throwable
     *            Extra information to log with the Fine
     */
    @Deprecated
    public static void fine(String message, Throwable throwable) {
        getLogger().fine(message, throwable);
    }

    /**
     * The same logic as with {@link #severe(Object, String, Throwable)},
     * except for the severity level at which it is reported.
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     * @param throwable
     *            Extra information to log with the Fine
     */
    @Deprecated
    public static void fine(Object owner, String message, Throwable throwable) {
        getLogger().fine(owner, message, throwable);
    }

    /**
     * The same logic as with {@link #severe(Object, String)}, except for the
     * severity level at which it is reported.
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void finest(Object owner, String message) {
        getLogger().finest(owner, message);
    }

    /**
     * The same logic as with {@link #severe(String)}, except for the severity
     * level at which it is reported.
     *
     * @param message
     *            Message to record
     */
    @Deprecated
    public static void finest(String message) {
        // Check isFinestLogging() first when the message is costly to build, since the argument is
        // evaluated before this call.
        getLogger().finest(message);
    }

    /**
     * The same logic as with {@link #severe(String, Throwable)}, except for
     * the severity level at which it is reported.
     *
     * @param message
     *            Message to record
     * @param throwable
     *            Extra information to log with the Finest message
     */
    @Deprecated
    public static void finest(String message, Throwable throwable) {
        getLogger().finest(message, throwable);
    }

    /**
     * The same logic as with {@link #severe(Object, String, Throwable)},
     * except for the severity level at which it is reported.
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     * @param throwable
     *            Extra information to log with the Finest message
     */
    @Deprecated
    public static void finest(Object owner, String message, Throwable throwable) {
        getLogger().finest(owner, message, throwable);
    }

    /**
     * Determines whether SevereLogging is enabled or not.
     *
     * @return true if the current level reports for SEVERE, false otherwise
     */
    @Deprecated
    public static boolean isSevereLogging() {
        // Asks the current internal writer, so the answer changes after setLevel.
        return getLogger().isSevereLogging();
    }

    /**
     * Determines whether Warning Logging is enabled or not.
     *
     * @return true if the current level reports for WARNING, false otherwise
     */
    @Deprecated
    public static boolean isWarningLogging() {
        return getLogger().isWarningLogging();
    }

    /**
     * Determines whether Advice Logging is enabled or not.
     *
     * @return true if the current level reports for ADVICE, false otherwise
     */
    @Deprecated
    public static boolean isAdviceLogging() {
        return getLogger().isAdviceLogging();
    }

    /**
     * Determines whether Info Logging is enabled or not.
     *
     * @return true if the current level reports for INFO, false otherwise
     */
    @Deprecated
    public static boolean isInfoLogging() {
        return getLogger().isInfoLogging();
    }

    /**
     * Determines whether Fine Logging is enabled or not.
     *
     * @return true if the current level reports for FINE, false otherwise
     */
    @Deprecated
    public static boolean isFineLogging() {
        return getLogger().isFineLogging();
    }

    /**
     * Determines whether Finest Logging is enabled or not.
     *
     * @return true if the current level reports for FINEST, false otherwise
     */
    @Deprecated
    public static boolean isFinestLogging() {
        return getLogger().isFinestLogging();
    }

    /**
     * Set Level for logging.
     *
     * @param level
     *            the new level of logging to set
     */
    @Deprecated
    public static void setLevel(Level level) {
        // Changes the shared internal writer, so it affects every caller of these static methods.
        getLogger().setLevel(level);
    }

    /**
     * Get the Level at which this log writer is currently logging to
     *
     * @return the level of logging that this is logging currently
     */
    @Deprecated
    public static Level getLevel() {
        return getLogger().getLevel();
    }

    /**
     * Create a new log writer using the named log configuration from the
     * {@link ConfigManager}.
     *
     * @param logName
     *            the name of a log as defined in the
     *            {@link ConfigManager} currently being used
     *
     * @return a {@link LogWriter} for the named log
     * @throws APIException
     *            if there is no record of a Log with the given name, or the
     *            writer cannot be created
     */
    public static LogWriter createLog(String logName) throws APIException {
        // getLog gives null for an unknown name, and that null becomes the APIException below.
        LogConfig description =
            ConfigManager.getConfig().getLogging().getLog(logName);

        if (description != null) {
            return createLog(description);
        } else {
            throw new APIException(
                    "Unable to find log configuration " + logName);
        }
    }

    /**
     * Create a new log writer from a {@link LogDescription} describing the
     * required log.
     *
     * @see #createLog(String)
     *
     * @throws APIException
     *            if the writer cannot be created
     */
    public static LogWriter createLog(LogDescription description)
        throws APIException {
        LogWriterImpl log = new LogWriterImpl(description.getName());
        // No parent and no parent handlers, so records are not passed upward and reach only the
        // file handler added below.
        log.setParent(null);
        log.setUseParentHandlers(false);

        // The file handler is attached before the level is set. If either step throws
        // ServerLogException, no writer is returned.
        try {
            // Create the file with the given description
            log.addHandler(
                ServerLogProvider.createFileHandler(description, log.getLogger()));
            // The level is mapped by constant name, e.g. ADVICE becomes
            // DiffusionLogLevel.parse("ADVICE"). A null level in the description throws
            // NullPointerException here, which is not caught.
            log.setLevel(DiffusionLogLevel.parse(description.getLevel().name()));
        } catch (ServerLogException ex) {
            // Only the message is carried over, and the ServerLogException is not attached as a
            // cause.
            throw new APIException(ex.getMessage());
        }

        return log;
    }
}
