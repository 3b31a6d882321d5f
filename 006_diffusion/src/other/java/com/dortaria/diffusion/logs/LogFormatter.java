package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Formatter for Diffusion Log entries.
 * Separates the fields with a pipe delimiter and appends each record with
 * a line delimiter string.
 *
 */
class LogFormatter extends Formatter {
    /**
     * Delimiter to separate colums in the formatted log.
     */
    private static final char DELIMITER = '|';

    /**
     * Text placed after "Starting log for " in the head line.
     */
    private final String theHeaderInfo;

    /**
     * Constructor.
     *
     * @param headerInfo the log file header
     */
    LogFormatter(String headerInfo) {
        this.theHeaderInfo = headerInfo;
    }

    /**
     * Format a log entry provided in the log record.
     * 
     * @param record java.util.logging record object for the current log entry
     * @return formatted string.
     */
    @Override
    public String format(LogRecord record) {
        final StringBuilder sb = new StringBuilder(256);
        // Columns: time|LEVEL|thread|code|message|logger, then a line break. Other records leave
        // thread and code empty, keeping six columns.
        sb.append(Utils.formatTimeStamp(record.getMillis()))
          .append(DELIMITER)
          .append(translateToSLF4JLevel(record.getLevel()))
          .append(DELIMITER);
        //LOG CODE if present
        if (record instanceof DiffusionLogRecord) {
            DiffusionLogRecord dlr = (DiffusionLogRecord) record;
            // The thread name and message have '|' replaced so the columns stay aligned; both must
            // be non-null. The code and logger name are written unchanged.
            sb.append(delimeterSafe(((DiffusionLogRecord) record).getCallerThreadName()));
            sb.append(DELIMITER);
            sb.append(dlr.getMessageCode());
            sb.append(DELIMITER);
            
        } else {
            //no log code
            sb.append(DELIMITER).append(DELIMITER);
        }
        
        // getMessage is the raw message; parameters are not substituted.
        sb.append(delimeterSafe(record.getMessage()))
          .append(DELIMITER)
          .append(record.getLoggerName())
          .append(LogFormatterUtils.LINE_DELIMITER);
        
        //dump any StackTrace
        final Throwable throwable = record.getThrown();
        // The stack trace follows the record line over as many lines as it needs.
        if (throwable != null) {
            final StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.close();
            sb.append(sw.toString());
        }
        
        final String formattedRecord = sb.toString();
        return formattedRecord;
    }

    /**
     * Replaces the delimiter character in the string.
     * @param s the string
     * @return delimeter safe string
     */
    private static String delimeterSafe(String s) {
        // For example "a|b" becomes "a?b".
        return s.replace(DELIMITER, '?');
    }

    /**
     * Maps by numeric value: FINEST 300 and FINER 400 give TRACE, FINE 500 and CONFIG 700 give
     * DEBUG, INFO 800 and ADVICE 810 give INFO, WARNING 900 up to 999 gives WARN, and SEVERE 1000
     * and above gives ERROR.
     */
    private String translateToSLF4JLevel(Level level) {
        final int iValue = level.intValue();

        if (iValue < Level.FINE.intValue()) {
            return "TRACE";
        } else if (iValue < Level.INFO.intValue()) {
            return "DEBUG";
        } else if (iValue < Level.WARNING.intValue()) {
            return "INFO";
        } else if (iValue < Level.SEVERE.intValue()) {
            return "WARN";
        } else {
            return "ERROR";
        }
    }

    /**
     * Formats the log header.
     *
     * @param h java.util.logging.Handler object header
     * @return the formatted log header
     */
    @Override
    public String getHead(Handler h) {
        final StringBuilder buffer = new StringBuilder(80);

        // The handler writes this at the start of each file it opens.
        buffer.append(LogFormatterUtils.getFormattedTimeNow());
        buffer.append(" : ");
        buffer.append("Starting log for ");
        buffer.append(theHeaderInfo);
        buffer.append(LogFormatterUtils.LINE_DELIMITER);

        return buffer.toString();
    }

    /**
     * Formats the log trailer.
     *
     * @param h java.util.logging.Handler object header
     * @return the formatted log footer
     */
    @Override
    public String getTail(Handler h) {
        final StringBuilder buffer = new StringBuilder(LogFormatterUtils.getFormattedTimeNow());
        buffer.append(" : ");
        buffer.append("Log stopped");
        buffer.append(LogFormatterUtils.LINE_DELIMITER);
        return buffer.toString();
    }
}
