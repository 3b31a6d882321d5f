package com.dortaria.diffusion.logs;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Log command encapsulates all the data required for an asynchronous log request.
 *
 */
final class LogCommand implements Runnable {

    /** No op logging event. */
    public static final LogCommand NO_OP = new LogCommand(null, null);

    private final Logger theLogger;

    private final LogRecord theLogRecord;

    /**
     * Create a LogCommand for the logger using the LogRecord passed in.
     *
     * @param newLogger the logger
     * @param newLogRecord the record
     * 
     * @return Created LogCommand.
     */
    public static LogCommand create(Logger newLogger, LogRecord newLogRecord) {
        // Both arguments must be non-null; the caller's record is changed to carry the logger name
        // before it is queued.
        newLogRecord.setLoggerName(newLogger.getName());
        return new LogCommand(newLogger, newLogRecord);
    }

    /**
     * Log the message for a given logger.
     * 
     * @param logger the logger
     * @param logRecord the message
     */
    private LogCommand(Logger logger, LogRecord logRecord) {
        theLogRecord = logRecord;
        theLogger = logger;
    }


    /**
     * Log the logger with the given record.
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Only NO_OP has a null logger; it exists to wake the queue loop and logs nothing.
        if (theLogger != null) {
            theLogger.log(theLogRecord);
        }
    }
}
