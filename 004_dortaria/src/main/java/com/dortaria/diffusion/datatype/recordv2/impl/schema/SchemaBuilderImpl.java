/*
 * Builds a SchemaImpl step by step: a record call opens a record, the string, integer and decimal
 * calls add fields to the open record, and build closes it and creates the schema. The open record
 * is held in theRecordName, theRecordMin, theRecordMax and theFields until the next record call or
 * build turns it into a RecordImpl through endRecord, so fields must come after their record. Each
 * record and field gets the index of its first occurrence, which is the sum of the minimum
 * occurrences of those before it. Faults in names, counts or order are thrown as
 * SchemaViolationException.
 */
package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema.Field.Type;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link SchemaBuilder}. Names must be non-empty, unique in their scope and free of the
 * characters that record keys use ({@code .}, {@code (} and {@code )}). Only the last record, and
 * the last field of each record, can vary in number of occurrences.
 */
@NotThreadSafe
public final class SchemaBuilderImpl implements SchemaBuilder {

    /**
     * These are the records closed so far, in order; SchemaImpl copies this list when build runs.
     */
    private final List<RecordImpl> theRecords = new ArrayList<>();

    /**
     * Name of the open record, or null when no record is open; field needs it to be non-null, and
     * endRecord resets it.
     */
    private String theRecordName;
    private int theRecordMin;
    private int theRecordMax;
    /**
     * Fields of the open record. RecordImpl copies them, so endRecord can clear this list and
     * reuse it.
     */
    private final List<FieldImpl> theFields = new ArrayList<>();

    @Override
    public SchemaBuilder record(String iRecordName) throws SchemaViolationException {
        return record(iRecordName, 1, 1);
    }

    @Override
    public SchemaBuilder record(String iRecordName, int iTimes) throws SchemaViolationException {
        return record(iRecordName, iTimes, iTimes);
    }

    @Override
    public SchemaBuilder record(String iRecordName, int iMinTimes, int iMaxTimes)
        throws SchemaViolationException {

        checkName(iRecordName);
        checkOccurrences(iMinTimes, iMaxTimes);
        // The arguments are checked before the open record is closed, so a bad call leaves that
        // record open. Closing it first puts it in theRecords, so the duplicate and variable
        // checks below also see it. This throws if the open record has no fields.
        if (theRecordName != null) {
            endRecord();
        }
        for (RecordImpl record : theRecords) {
            if (record.getName().equals(iRecordName)) {
                throw new SchemaViolationException("Record '" + iRecordName + "' is already defined");
            }
        }
        // Only the last record may vary. Once a record with min 1 and max -1 has been closed,
        // every later record call throws here, after the open record has already been closed.
        if (!theRecords.isEmpty() && lastRecord().isVariable()) {
            throw new SchemaViolationException(
                "No record can follow record '" + lastRecord().getName() + "', which has a variable number of occurrences");
        }
        theRecordName = iRecordName;
        theRecordMin = iMinTimes;
        theRecordMax = iMaxTimes;
        return this;
    }

    @Override
    public SchemaBuilder string(String iFieldName) throws SchemaViolationException {
        return string(iFieldName, 1, 1);
    }

    @Override
    public SchemaBuilder string(String iFieldName, int iTimes) throws SchemaViolationException {
        return string(iFieldName, iTimes, iTimes);
    }

    @Override
    public SchemaBuilder string(String iFieldName, int iMinTimes, int iMaxTimes) throws SchemaViolationException {
        return field(iFieldName, Type.STRING, 0, iMinTimes, iMaxTimes);
    }

    @Override
    public SchemaBuilder integer(String iFieldName) throws SchemaViolationException {
        return integer(iFieldName, 1, 1);
    }

    @Override
    public SchemaBuilder integer(String iFieldName, int iTimes) throws SchemaViolationException {
        return integer(iFieldName, iTimes, iTimes);
    }

    @Override
    public SchemaBuilder integer(String iFieldName, int iMinTimes, int iMaxTimes) throws SchemaViolationException {
        return field(iFieldName, Type.INTEGER, 0, iMinTimes, iMaxTimes);
    }

    @Override
    public SchemaBuilder decimal(String iFieldName, int iScale) throws SchemaViolationException {
        return decimal(iFieldName, iScale, 1, 1);
    }

    @Override
    public SchemaBuilder decimal(String iFieldName, int iScale, int iTimes) throws SchemaViolationException {
        return decimal(iFieldName, iScale, iTimes, iTimes);
    }

    @Override
    public SchemaBuilder decimal(String iFieldName, int iScale, int iMinTimes, int iMaxTimes)
        throws SchemaViolationException {

        // A scale of 2 makes FieldImpl.normalize turn 1.505 into 1.51 with HALF_UP rounding.
        if (iScale < 0) {
            throw new SchemaViolationException("Scale of field '" + iFieldName + "' must not be negative");
        }
        return field(iFieldName, Type.DECIMAL, iScale, iMinTimes, iMaxTimes);
    }

    @Override
    public Schema build() throws SchemaViolationException {
        // Closing the open record throws if it has no fields. If no record was ever opened,
        // theRecords stays empty and the next check fails.
        if (theRecordName != null) {
            endRecord();
        }
        if (theRecords.isEmpty()) {
            throw new SchemaViolationException("Schema has no records");
        }
        return new SchemaImpl(theRecords);
    }

    private SchemaBuilder field(String name, Type type, int scale, int min, int max)
        throws SchemaViolationException {

        if (theRecordName == null) {
            throw new SchemaViolationException("Field '" + name + "' has no record to belong to");
        }
        checkName(name);
        checkOccurrences(min, max);
        // The index is the sum of the minimums of the earlier fields: after a (min 1) and b (min
        // 2), a new field c gets index 3. Summing only the minimums works because the loop rejects
        // any field that follows a variable one.
        int index = 0;
        for (FieldImpl field : theFields) {
            if (field.getName().equals(name)) {
                throw new SchemaViolationException(
                    "Field '" + name + "' is already defined in record '" + theRecordName + "'");
            }
            if (field.isVariable()) {
                throw new SchemaViolationException(
                    "No field can follow field '" + field.getName() + "', which has a variable number of occurrences");
            }
            index += field.getMin();
        }
        theFields.add(new FieldImpl(name, type, scale, min, max, index));
        return this;
    }

    private void endRecord() throws SchemaViolationException {
        if (theFields.isEmpty()) {
            throw new SchemaViolationException("Record '" + theRecordName + "' has no fields");
        }
        // Records are indexed the same way: after earlier records with minimums 2 and 1, the next
        // record gets index 3.
        int index = 0;
        for (RecordImpl record : theRecords) {
            index += record.getMin();
        }
        theRecords.add(new RecordImpl(theRecordName, theRecordMin, theRecordMax, index, theFields));
        // The list is cleared only after RecordImpl has taken its copy, so it is ready for the
        // next record's fields.
        theFields.clear();
        theRecordName = null;
    }

    private RecordImpl lastRecord() {
        return theRecords.get(theRecords.size() - 1);
    }

    /**
     * For example, "price" passes, while "price.1", "a(b)", "" and null all fail.
     */
    private static void checkName(String name) throws SchemaViolationException {
        if (name == null || name.isEmpty() || name.indexOf('.') >= 0 || name.indexOf('(') >= 0
            || name.indexOf(')') >= 0) {
            throw new SchemaViolationException("Invalid name '" + name + "'");
        }
    }

    /**
     * A max of -1 means no limit. For example, (1,-1) and (2,2) pass, while (0,1) and (3,2) fail.
     * A pair such as (1,-1) or (1,3) counts as variable because min differs from max.
     */
    private static void checkOccurrences(int min, int max) throws SchemaViolationException {
        if (min < 1) {
            throw new SchemaViolationException("Minimum occurrences must be at least 1, not " + min);
        }
        if (max != -1 && max < min) {
            throw new SchemaViolationException(
                "Maximum occurrences " + max + " must be -1 or not less than minimum occurrences " + min);
        }
    }
}
