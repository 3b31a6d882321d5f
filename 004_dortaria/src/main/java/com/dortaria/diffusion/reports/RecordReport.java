package com.dortaria.diffusion.reports;

import com.dortaria.diffusion.util.Objects;

import java.io.IOException;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * A generic Report that records data values.
 *
 * @param <F> report fields enumeration.
 */
@NotThreadSafe
public final class RecordReport<F extends Enum<F>> implements Record<F> {
    private final String[] data;
    private final ReportWriter report;
    /**
     * Records written after the header; the header itself brings this to 0.
     */
    private int recordCount = -1;


    /**
     * Construct a report.
     *
     * @param fields the enumeration defining the report fields.
     * @param report the output report.
     * @throws IOException if the header record cannot be written.
     */
    public RecordReport(Class<F> fields, ReportWriter report) throws IOException {
        this.report = report;
        // The header row is the enum constant names in ordinal order, written immediately.
        final F[] headers = fields.getEnumConstants();
        data = new String[headers.length];
        for (F h : headers) {
            set(h, h.name());
        }
        nextRecord();
    }


    @Override
    public void set(F field, String value) {
        // The array is indexed by ordinal and sized to the number of constants. Setting a field
        // twice keeps the later value.
        data[field.ordinal()] = value;
    }


    @Override
    public void set(F field, int value) {
        set(field, Integer.toString(value));
    }


    @Override
    public void set(F field, boolean value) {
        set(field, Boolean.toString(value));
    }


    @Override
    public void set(F field, Object value) {
        set(field, Objects.toString(value));
    }


    /**
     * Start a new record.
     *
     * @throws IOException if the current record cannot be written.
     */
    public void nextRecord() throws IOException {
        report.writeRecord(data);
        recordCount++;
        // The array is cleared after each write, so fields not set in the next record are written
        // as null.
        Arrays.fill(data, null);
    }

    /**
     * @return the number of records written, not counting the header.
     */
    public int getRecordCount() {
        return recordCount;
    }
}
