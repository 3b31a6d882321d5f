package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LogWriterImpl is the base class for all custom/concrete implementations
 * of the LogWriter interface.  Subclasses decide which levels are loggable;
 * the logging class itself is created by the associated LogProvider.
 * <p>
 * All LogWriterImpl instances delegate to the java.util.logging Logger class.
 * </p>
 */
public abstract class LogWriterImpl implements LogWriter {
    private Logger theLogger;

    /**
     * Default constructor for LogWriterImpl instances.
     * <p>
     * Note that constructing an instance of this class does not always create
     * a new underlying logger - if a java.util.logging Logger with the given
     * name already exists, that logger is reused.
     * </p>
     *
     * @param name Name of the log
     */
    public LogWriterImpl(String name) {
        super();
        // Logger.getLogger returns the same instance for the same name, so two writers sharing a
        // name also share level, parent and handlers.
        theLogger = Logger.getLogger(name);
    }

    /**
     * Package-private so that only this package can reach the underlying Logger. setParent uses it
     * to link two writers.
     */
    final Logger getLogger() {
        return theLogger;
    }

    public final void setUseParentHandlers(boolean value) {
        theLogger.setUseParentHandlers(value);
    }

    public final void setParent(LogWriterImpl logger) {
        theLogger.setParent(logger.getLogger());
    }

    /**
     * {@inheritDoc}
     * @see com.dortaria.diffusion.api.LogWriter#addHandler(java.util.logging.Handler)
     */
    public final void addHandler(Handler handler) {
        theLogger.addHandler(handler);
    }

    /**
     * {@inheritDoc}
     * @see com.dortaria.diffusion.api.LogWriter#removeHandler(java.util.logging.Handler)
     */
    public final void removeHandler(Handler handler) {
        theLogger.removeHandler(handler);
    }

    /**
     * {@inheritDoc}
     * @see com.dortaria.diffusion.api.LogWriter#setLevel(java.util.logging.Level)
     */
    public final void setLevel(Level level) {
        theLogger.setLevel(level);
    }

    /**
     * {@inheritDoc}
     * @see com.dortaria.diffusion.api.LogWriter#severe(java.lang.String)
     */
    public final void severe(String message) {
        if (isSevereLogging()) {
            // Only severe and warning check isLoggable first. The finest, fine, info and advice
            // methods go straight to the Logger, which applies only its own level.
            theLogger.log(Level.SEVERE, message);
        }
    }

    public final void severe(String message, Throwable t) {
        if (isSevereLogging()) {
            // getThrowableInfo returns the message unchanged when t is null.
            theLogger.log(Level.SEVERE, Logs.getThrowableInfo(message, t));
        }
    }

    public final void finest(String message) {
        theLogger.log(Level.FINEST, message);
    }

    public final void fine(String message) {
        theLogger.log(Level.FINE, message);
    }

    public final void fine(String message, Throwable t) {
        theLogger.log(Level.FINE, Logs.getThrowableInfo(message, t));
    }

    public final void info(String message) {
        theLogger.log(Level.INFO, message);
    }

    public final void advice(String message) {
        // A null throwable makes the logged text just the message.
        advice(message, null);
    }

    public final void advice(String message, Throwable t) {
        // An ADVICE record passes the Logger's level check when its effective level is INFO or
        // lower.
        theLogger.log(LogLevel.ADVICE, Logs.getThrowableInfo(message, t));
    }

    public final void warning(String message, Throwable t) {
        if (isWarningLogging()) {
            theLogger.log(Level.WARNING, Logs.getThrowableInfo(message, t));
        }
    }

    public final void warning(String message) {
        if (isWarningLogging()) {
            theLogger.log(Level.WARNING, message);
        }
    }
    
    /**
     * These methods reflect only the subclass's isLoggable, not the level of the underlying
     * Logger.
     */
    public final boolean isFineLogging() {
        return isLoggable(Level.FINE);
    }
    
    public final boolean isInfoLogging() {
        return isLoggable(Level.INFO);
    }

    public final boolean isAdviceLogging() {
        return isLoggable(LogLevel.ADVICE);
    }

    public final boolean isWarningLogging() {
        return isLoggable(Level.WARNING);
    }

    public final boolean isSevereLogging() {
        return isLoggable(Level.SEVERE);
    }

    public final boolean isFinestLogging() {
        return isLoggable(Level.FINEST);
    }

    /**
     * Determines whether the given level is valid for logging.
     * This is used in the <code>is{@literal <level>}Logging()</code> methods
     * to determine whether a log message for the given level should be
     * logged.
     * 
     * @param level The Level instance
     * 
     * @return true if the message should be logged
     */
    protected abstract boolean isLoggable(Level level);
}
