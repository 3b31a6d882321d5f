package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.recordv2.impl.model.MutableRecordsModelImpl;
import com.dortaria.diffusion.datatype.recordv2.model.MutableRecordModel;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link Schema}: records in order, each with its fields. Only the last record, and the last
 * field of a record, can vary in number of occurrences.
 */
@Immutable
public final class SchemaImpl implements Schema {

    private final List<RecordImpl> theRecords;

    /**
     * Constructor.
     *
     * @param records the records, in order; at least one
     */
    SchemaImpl(List<RecordImpl> records) {
        theRecords = Collections.unmodifiableList(new ArrayList<>(records));
    }

    @Override
    public List<Record> getRecords() {
        return Collections.<Record> unmodifiableList(theRecords);
    }

    /**
     * @return the records, in order
     */
    public List<RecordImpl> records() {
        return theRecords;
    }

    /**
     * @param name a record name
     * @return the record
     * @throws SchemaViolationException if the schema has no record of the name
     */
    public RecordImpl getRecord(String name) throws SchemaViolationException {
        for (RecordImpl record : theRecords) {
            if (record.getName().equals(name)) {
                return record;
            }
        }
        throw new SchemaViolationException("Schema has no record '" + name + "'");
    }

    /**
     * @return the first record
     */
    public RecordImpl firstRecord() {
        return theRecords.get(0);
    }

    /**
     * @return the last record
     */
    public RecordImpl lastRecord() {
        return theRecords.get(theRecords.size() - 1);
    }

    /**
     * @return a new model: the least occurrences of each record, with the initial values of their
     *         fields
     */
    public List<List<String>> createModel() {
        final List<List<String>> model = new ArrayList<>();
        for (RecordImpl record : theRecords) {
            for (int i = 0; i < record.getMin(); i++) {
                model.add(record.createModel());
            }
        }
        return model;
    }

    @Override
    public MutableRecordModel createMutableModel() {
        return new MutableRecordsModelImpl(this);
    }

    /**
     * Writes the schema in the form that {@link SchemaParser} reads.
     */
    @Override
    public String asJSONString() {
        final StringWriter out = new StringWriter();
        try (JsonGenerator json = new JsonFactory().createGenerator(out)) {
            json.writeStartObject();
            json.writeObjectFieldStart("records");
            for (RecordImpl record : theRecords) {
                json.writeObjectFieldStart(record.getName());
                json.writeNumberField("min", record.getMin());
                json.writeNumberField("max", record.getMax());
                json.writeObjectFieldStart("fields");
                for (FieldImpl field : record.fields()) {
                    json.writeObjectFieldStart(field.getName());
                    json.writeStringField("type", field.getType().name());
                    json.writeNumberField("min", field.getMin());
                    json.writeNumberField("max", field.getMax());
                    if (field.getType() == Field.Type.DECIMAL) {
                        json.writeNumberField("scale", field.getScale());
                    }
                    json.writeEndObject();
                }
                json.writeEndObject();
                json.writeEndObject();
            }
            json.writeEndObject();
            json.writeEndObject();
        }
        catch (IOException e) {
            // The writer is in memory.
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return theRecords.toString();
    }
}
