/*
 * Formats each log record as one pipe-delimited line: timestamp, SLF4J-style level, caller thread,
 * message code, caller class with message, and logger name, followed by any stack trace. getHead
 * and getTail bracket a log with timestamped start and stop lines, and the start line names the
 * header text given to the constructor.
 */
package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Log Formatter for Diffusion logging.
 * 
 * 
 */
class LogFormatter extends Formatter {

    private static final char DELIMITER = '|';

    private final String theHeaderInfo;

    LogFormatter(String headerInfo) {
        theHeaderInfo = headerInfo;
    }


    @Override
    public String format(LogRecord record) {
        // Pre-size for typical log message
        final StringBuilder sb = new StringBuilder(256/* random */);

        sb.append(Utils.formatTimeStamp(record.getMillis()));
        sb.append(DELIMITER);
        sb.append(translateToSLF4JLevel(record.getLevel()));
        sb.append(DELIMITER);
        // Both branches produce the same number of fields, so a plain record looks like
        // "ts|INFO|||msg|logger" and a DiffusionLogRecord looks like "ts|INFO|thread|code|Class :
        // msg|logger".
        if (record instanceof DiffusionLogRecord) {
            final DiffusionLogRecord dlr = (DiffusionLogRecord) record;
            sb.append(delimeterSafe(dlr.getCallerThreadName()));
            sb.append(DELIMITER);
            sb.append(dlr.getMessageCode());
            sb.append(DELIMITER);
            final String callerClassName = dlr.getCallerClassName();
            // The caller class name must not be null here. An empty name drops the "Class : "
            // prefix, so the field holds only the message.
            if (!callerClassName.isEmpty()) {
                sb.append(callerClassName);
                sb.append(" : ");
            }
        } else {
            sb.append(DELIMITER);
            sb.append(DELIMITER);
        }
        // The message must not be null. Replacing '|' stops message text from adding fields to the
        // line.
        sb.append(delimeterSafe(record.getMessage()));
        sb.append(DELIMITER);
        sb.append(record.getLoggerName());
        sb.append(LogFormatterUtils.LINE_DELIMITER);

        // The stack trace goes after the line delimiter, so it runs over the following lines.
        final Throwable thrown = record.getThrown();
        if (thrown != null) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            thrown.printStackTrace(pw);
            pw.close();

            sb.append(sw.toString());
        }

        return sb.toString();
    }


    /**
     * @param s
     * @return {@code s} but with any occurrences of the delimeter replaced with
     *         something sensible.
     */
    private static String delimeterSafe(String s) {
        // For example, "a|b" becomes "a?b".
        return s.replace(DELIMITER, '?');
    }


    /**
     * Compares the level's integer value against the standard thresholds (FINE 500, INFO 800,
     * WARNING 900, SEVERE 1000). For example, ADVICE at 810 is below 900 and so prints as "INFO".
     */
    private String translateToSLF4JLevel(Level aLevel) {
        int l = aLevel.intValue();

        if (l < Level.FINE.intValue()) {
            // java.util.logging.Level.FINEST etc.
            return "TRACE";
        }

        if (l < Level.INFO.intValue()) {
            // java.util.logging.Level.FINE etc.
            return "DEBUG";
        }

        if (l < Level.WARNING.intValue()) {
            // java.util.logging.Level.INFO
            return "INFO";
        }

        if (l < Level.SEVERE.intValue()) {
            // java.util.logging.Level.WARNING
            return "WARN";
        }

        // java.util.logging.Level.SEVERE (or above eg: (Integer.MAXINT etc.)
        return "ERROR";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getHead(Handler h) {

        final StringBuilder buffer = new StringBuilder(80 /* random */);

        buffer.append(LogFormatterUtils.getFormattedTimeNow());
        buffer.append(" : ");

        // "formatLogStart" -> "Starting log for "
        buffer.append("Starting log for ");
        buffer.append(theHeaderInfo);
        buffer.append(LogFormatterUtils.LINE_DELIMITER);

        return buffer.toString();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getTail(Handler h) {

        // "formatLogStop" -> "Log stopped"
        final StringBuilder buffer = new StringBuilder(
                LogFormatterUtils.getFormattedTimeNow()).append(" : ");
        buffer.append("Log stopped");
        buffer.append(LogFormatterUtils.LINE_DELIMITER);

        return buffer.toString();
    }

}
