package com.dortaria.diffusion.csv;

import com.dortaria.diffusion.reports.ReportWriter;

import java.io.IOException;
import java.io.Writer;

import net.jcip.annotations.NotThreadSafe;

/**
 * Writes report records as lines of comma separated values (RFC 4180): a
 * field holding a comma, a double quote or a line break is quoted, with its
 * double quotes doubled. The writer is not closed by this class.
 */
@NotThreadSafe
public final class CsvReportWriter implements ReportWriter {

    private final Writer theWriter;

    /**
     * Constructor.
     *
     * @param writer the destination
     */
    public CsvReportWriter(Writer writer) {
        theWriter = writer;
    }

    @Override
    public void writeRecord(String[] fields) throws IOException {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                theWriter.write(',');
            }
            final String field = fields[i];
            if (field != null) {
                theWriter.write(escape(field));
            }
        }
        theWriter.write("\r\n");
    }

    private static String escape(String field) {
        if (field.indexOf(',') < 0 && field.indexOf('"') < 0 && field.indexOf('\n') < 0 && field.indexOf('\r') < 0) {
            return field;
        }
        return '"' + field.replace("\"", "\"\"") + '"';
    }
}
