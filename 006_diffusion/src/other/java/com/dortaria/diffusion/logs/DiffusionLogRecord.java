package com.dortaria.diffusion.logs;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Extends LogRecord to add the capability to hold a log code and the caller's thread name.
 *
 */
public final class DiffusionLogRecord extends LogRecord {


    /** For serialisation. */
    private static final long serialVersionUID = 1L;

    /** The record's log code*/
    private final String code;
    /**
     * Captured when the record is built, so it names the calling thread even when the record is
     * written later on another thread.
     */
    private final String callerThreadName;



    /**
     * Constructor.
     * 
     * @param level the record logging level
     * @param message the logging message
     * @param code the log code
     * @param callerThreadName name of the thread that made the log call
     * @param throwable the thrown exception, may be null
     */
    public DiffusionLogRecord(Level level, String message, String code, String callerThreadName, Throwable throwable) {
        super(level, message);
        // A null throwable means LogFormatter prints no stack trace.
        this.setThrown(throwable);
        // LogFormatter writes the code as the fourth pipe-separated column.
        this.code = code;
        this.callerThreadName = callerThreadName;
    }

    /**
     * Return the message code associated with the log record. 
     * 
     * @return the log code string
     */
    public String getMessageCode() {
        return code;
    }

    /**
     * The name of the thread that made the log call.
     *
     * @return the thread name
     */
    public String getCallerThreadName() {
        return callerThreadName;
    }


}
