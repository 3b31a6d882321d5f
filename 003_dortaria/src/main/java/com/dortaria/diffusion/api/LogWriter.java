package com.dortaria.diffusion.api;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * A logging class that accepts a range of log messages.
 */
public interface LogWriter {
    /**
     * Adds a Java handler to the log writer.
     *
     * @param handler Handler to add
     */
    void addHandler(Handler handler);

    /**
     * Removes a Java handler from the log writer.
     *
     * @param handler Java handler to remove.
     */
    void removeHandler(Handler handler);


    /**
     * Set Level for logging.
     *
     * @param level
     *            the new level of logging to set
     */
    @Deprecated
    void setLevel(Level level);

    /**
     * Get the Level at which this log writer is currently logging to
     *
     * @return the level of logging that this is logging currently
     */
    @Deprecated
    Level getLevel();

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
    void severe(String message, Throwable throwable);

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
    void severe(Object owner, String message, Throwable throwable);

    /**
     * Records a severe message (meaning failure).
     *
     * @param message
     *            Message to record
     */
    @Deprecated
    void severe(String message);

    /**
     * Records a severe message (meaning failure).
     *
     * @param owner
     *            Tag the logging appropriately with the owning context
     * @param message
     *            Message to record
     */
    @Deprecated
    void severe(Object owner, String message);

    /**
     * The same logic as with {@link #severe(String)}, except for the
     * severity level at which it is reported.
     *
     * @param message
     *            Message to record
     */
    @Deprecated
    void warning(String message);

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
    void warning(String message, Throwable throwable);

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
    void warning(Object owner, String message);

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
    void warning(Object owner, String message, Throwable throwable);

    /**
     * The same logic as with {@link #severe(String)}, except for the
     * severity level at which it is reported.
     *
     * @param message
     *            Message to record
     */
    @Deprecated
    void advice(String message);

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
    void advice(String message, Throwable throwable);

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
    void advice(Object owner, String message);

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
    void advice(Object owner, String message, Throwable throwable);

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
    void info(Object owner, String message);

    /**
    * The same logic as with {@link #severe(String)}, except for the severity
    * level at which it is reported.
    *
    * @param message
    *            Message to record
    */
    @Deprecated
    void info(String message);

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
    void fine(Object owner, String message);

    /**
    * The same logic as with {@link #severe(String)}, except for
    * the severity level at which it is reported.
    *
    * @param message
    *            Message to record
    */
    @Deprecated
    void fine(String message);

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
    void fine(String message, Throwable throwable);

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
    void fine(Object owner, String message, Throwable throwable);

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
    void finest(Object owner, String message);

    /**
    * The same logic as with {@link #severe(String)}, except for the severity
    * level at which it is reported.
    *
    * @param message
    *            Message to record
    */
    @Deprecated
    void finest(String message);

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
    void finest(String message, Throwable throwable);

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
    void finest(Object owner, String message, Throwable throwable);

    /**
     * Determines whether SevereLogging is enabled or not.
     *
     * @return true if the current level reports for SEVERE, false otherwise
     */
    @Deprecated
    boolean isSevereLogging();

    /**
     * Determines whether Warning Logging is enabled or not.
     *
     * @return true if the current level reports for WARNING, false otherwise
     */
    @Deprecated
    boolean isWarningLogging();

    /**
     * Determines whether Advice Logging is enabled or not.
     *
     * @return true if the current level reports for ADVICE, false otherwise
     */
    @Deprecated
    boolean isAdviceLogging();

    /**
     * Determines whether Info Logging is enabled or not.
     *
     * @return true if the current level reports for INFO, false otherwise
     */
    @Deprecated
    boolean isInfoLogging();

    /**
     * Determines whether Fine Logging is enabled or not.
     *
     * @return true if the current level reports for FINE, false otherwise
     */
    @Deprecated
    boolean isFineLogging();

    /**
     * Determines whether Finest Logging is enabled or not.
     *
     * @return true if the current level reports for FINEST, false otherwise
     */
    @Deprecated
    boolean isFinestLogging();

    /**
     * Sets the object that is reported as the owner of log entries written to
     * this log.
     *
     * @param owner Owner
     */
    void setOwner(Object owner);

    /**
     * Gets the object that is reported as the owner of the log entries written
     * to this log.
     *
     * @return Owner
     */
    Object getOwner();

    /**
     * Log an item to the {@link LogWriter} (if it is configured to record
     * logs at that level).
     *
     * @param level Log Level.
     * @param owner Owner
     * @param message General message.
     * @param throwable Associated stack trace.
     */
    @Deprecated
    void log(Level level, Object owner, String message, Throwable throwable);
}
