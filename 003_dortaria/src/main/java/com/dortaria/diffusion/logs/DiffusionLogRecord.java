package com.dortaria.diffusion.logs;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Diffusion Log Record which encapsulates additional context for log message.
 * 
 * 
 */
public final class DiffusionLogRecord extends LogRecord {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String callerThreadName;
    private final String callerClassName;

    /**
     * Held by reference, so the owner stays reachable for as long as the record does.
     */
    private final Object owner;


    /**
     * LogFormatter dereferences the caller thread and class names. Pass empty strings rather than
     * null when a record goes through it.
     */
    public DiffusionLogRecord(
            Level level,
            String message,
            String code,
            String callerThreadName,
            String callerClassName,
            Object owner,
            Throwable thrown) {
        super(level, message);
        // A null throwable means the record has no stack trace.
        setThrown(thrown);
        this.code = code;
        this.callerThreadName = callerThreadName;
        this.callerClassName = callerClassName;
        this.owner = owner;
    }


    /**
     * Get the message code for this log message.
     * 
     * @return the message code or {@code null}
     */
    public String getMessageCode() {
        return code;
    }


    /**
     * Get the calling threads name.
     * 
     * @return null if code does
     *         not require contextual information
     */
    public String getCallerThreadName() {
        return callerThreadName;
    }


    /**
     * Get the calling class name.
     * 
     * @return null if code does
     *         not require contextual information
     */
    public String getCallerClassName() {
        return callerClassName;
    }


    /**
     * Get the log message context owner.
     * 
     * @return the message owner or {@code null}
     */
    public Object getOwner() {
        return owner;
    }
}
