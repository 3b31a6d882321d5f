/*
 * Collects string fields into a list of records and, on build, turns the whole list into a records
 * value through one reusable writer. addFields extends the last record, creating it if there is
 * none, while addRecord always starts a new record. clear empties the list so the builder can be
 * reused.
 */
package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.recordv2.Records;
import com.dortaria.diffusion.datatype.recordv2.RecordsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A builder used to create records data types.
 *
 */
public final class RecordsBuilderImpl implements RecordsBuilder {
    private final List<List<String>> theRecords = new ArrayList<List<String>>();
    private final RecordsWriter theWriter = new RecordsWriter();

    @Override
    public RecordsBuilder addFields(Collection<String> values) {
        // An empty collection is ignored, so addFields with no values never creates a first
        // record.
        if (values.size() > 0) {
            List<String> currentRecord;
            if (theRecords.size() == 0) {
                currentRecord = new ArrayList<String>();
                theRecords.add(currentRecord);
            } else {
                currentRecord = theRecords.get(theRecords.size() - 1);
            }
            currentRecord.addAll(values);
        }
        return this;
    }

    @Override
    public RecordsBuilder addFields(String... values) {
        return addFields(Arrays.asList(values));
    }

    @Override
    public RecordsBuilder addRecord(Collection<String> fields) {
        // The fields are copied, so later changes to the caller's collection do not affect the
        // builder.
        theRecords.add(new ArrayList<String>(fields));
        return this;
    }

    @Override
    public RecordsBuilder addRecord(String... fields) {
        theRecords.add(new ArrayList<>(Arrays.asList(fields)));
        return this;
    }

    @Override
    public RecordsBuilder clear() {
        theRecords.clear();
        return this;
    }

    @Override
    public Records build() {
        // The records are not cleared here, so each build includes every record added since the
        // last clear.
        return new RecordsImpl(theWriter.toByteArray(theRecords));
    }
}
