package com.dortaria.diffusion.reports;

import java.io.IOException;

/**
 * Writes the records of a report in some format.
 */
public interface ReportWriter {

    /**
     * Writes one record.
     *
     * @param fields the values of the record's fields, in field order; a
     *        null value is an empty field
     * @throws IOException if the record cannot be written
     */
    void writeRecord(String[] fields) throws IOException;
}
