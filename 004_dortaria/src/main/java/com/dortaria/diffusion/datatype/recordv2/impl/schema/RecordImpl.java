package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A record of a {@link SchemaImpl}.
 */
@Immutable
public final class RecordImpl implements Schema.Record {

    private final String theName;
    private final int theMin;
    private final int theMax;
    private final int theIndex;
    private final List<FieldImpl> theFields;

    /**
     * Constructor.
     *
     * @param name the name
     * @param min the least occurrences
     * @param max the most occurrences, -1 for no limit
     * @param index the index of the first occurrence in the model
     * @param fields the fields, in order
     */
    RecordImpl(String name, int min, int max, int index, List<FieldImpl> fields) {
        theName = name;
        theMin = min;
        theMax = max;
        theIndex = index;
        theFields = Collections.unmodifiableList(new ArrayList<>(fields));
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public int getMin() {
        return theMin;
    }

    @Override
    public int getMax() {
        return theMax;
    }

    @Override
    public boolean isVariable() {
        return theMin != theMax;
    }

    @Override
    public List<Schema.Field> getFields() {
        return Collections.<Schema.Field> unmodifiableList(theFields);
    }

    /**
     * @return the fields, in order
     */
    public List<FieldImpl> fields() {
        return theFields;
    }

    /**
     * @param name a field name
     * @return the field
     * @throws SchemaViolationException if the record has no field of the name
     */
    public FieldImpl getField(String name) throws SchemaViolationException {
        for (FieldImpl field : theFields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new SchemaViolationException("Record '" + theName + "' has no field '" + name + "'");
    }

    /**
     * @return the last field
     */
    public FieldImpl lastField() {
        return theFields.get(theFields.size() - 1);
    }

    /**
     * @return the index of the first occurrence of the record in the model
     */
    public int getIndex() {
        return theIndex;
    }

    /**
     * @param occurrence the index of an occurrence of the record
     * @return the index of the occurrence in the model
     * @throws IndexOutOfBoundsException if the record cannot have the occurrence
     */
    public int getAbsoluteIndex(int occurrence) {
        if (occurrence < 0 || theMax != -1 && occurrence >= theMax) {
            throw new IndexOutOfBoundsException(
                "Index '" + occurrence + "' is out of bounds for record '" + theName + "'");
        }
        return theIndex + occurrence;
    }

    /**
     * @return a new occurrence of the record: the least occurrences of each field, with their
     *         initial values
     */
    public List<String> createModel() {
        final List<String> record = new ArrayList<>();
        for (FieldImpl field : theFields) {
            for (int i = 0; i < field.getMin(); i++) {
                record.add(field.initialValue());
            }
        }
        return record;
    }

    @Override
    public String toString() {
        return theName + "[" + theMin + "," + theMax + "]" + theFields;
    }
}
