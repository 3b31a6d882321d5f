package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.properties.InternalProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * LogFormatter formats log messages on behalf of log Handler
 * implementations.  That is, a Formatter is instantiated by the
 * Handler implementation and the formatter object is used to
 * format the actual log message.
 * <p>
 * This is the default implementation of <CODE>Formatter</CODE>.
 * </p>
 * <p>
 * <strong>Log Message Format</strong>
 * <br>The form of each log message is: 
 * <blockquote>
 * TIMESTAMP : VMTYPE : LEVEL : LOGMSG EOL
 * </blockquote>
 * </p>
 * <p>
 * <strong>Log Start Format</strong>
 * <br>The form of the log start message is:
 * <blockquote>
 * TIMESTAMP : LOGSTART EOL
 * </blockquote>
 * </p>
 * <p>
 * <strong>Log End Format</strong>
 * <br>The form of the log end message is:
 * <blockquote>
 * TIMESTAMP : LOGEND EOL
 * </blockquote>
 * </p>
 */
final class LogFormatter extends Formatter {
    private static final String LINE_DELIMITER = System.getProperty("line.separator", "\r\n");

    /** 
     * Format a log message.
     *
     * @param record The Log Message
     * @return The formatted string
     */
    @Override
    public String format(LogRecord record) {
        // Example output: "<timestamp> : <vm type> : INFO : started" plus the line delimiter. The
        // record's own time is used, and getMessage() returns the raw text without substituting
        // any record parameters.
        StringBuilder buffer = new StringBuilder(Utils.formatTimeStamp(record.getMillis()));
        buffer.append(" : ");
        buffer.append(DiffusionVM.getVMTypeName());
        buffer.append(" : ");
        buffer.append(record.getLevel().getName());
        buffer.append(" : ");
        buffer.append(record.getMessage());
        buffer.append(LINE_DELIMITER);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            buffer.append(trace);
        }
        return buffer.toString();
    }

    @Override
	public String getHead(Handler h) {
        // Stream handlers write this head before the first record. It uses the current time
        // because there is no record yet.
        StringBuffer buffer = new StringBuffer(getFormattedTimeNow());
        buffer.append(" : ");
        buffer.append("Starting log for ");
        buffer.append(InternalProperties.getProductName());
        buffer.append(" ");
        buffer.append(InternalProperties.getReleaseString());
        buffer.append(LINE_DELIMITER);
        return buffer.toString();
    }

    @Override
	public String getTail(Handler h) {
        // Written when the handler is closed, stamped with the time of closing.
        StringBuffer buffer = new StringBuffer(getFormattedTimeNow());
        buffer.append(" : ");
        buffer.append("Log stopped");
        buffer.append(LINE_DELIMITER);
        return buffer.toString();
    }

    private final String getFormattedTimeNow() {
        return Utils.formatTimeStamp(TimeService.getCurrentTimeMillis());
    }
}
