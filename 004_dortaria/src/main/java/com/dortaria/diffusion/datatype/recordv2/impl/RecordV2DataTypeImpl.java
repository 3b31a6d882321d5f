/*
 * Implements the record_v2 data type, which reads Records from byte ranges, writes them to a
 * stream, supplies schema and records builders and parses schemas. An instance may hold a schema:
 * the public constructor gives none, and withSchema returns a new instance holding one, which
 * validate(Records) then applies. Each instance creates its own RecordsDeltaType, which both
 * deltaType lookups and recordsDeltaType return.
 */
package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.ArrayBytes;
import com.dortaria.diffusion.datatype.recordv2.Records;
import com.dortaria.diffusion.datatype.recordv2.RecordsBuilder;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;
import com.dortaria.diffusion.datatype.recordv2.RecordsDelta;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaBuilderImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaParser;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;
import com.dortaria.diffusion.util.Objects;

import java.io.IOException;
import java.io.OutputStream;

/**
 * {@link RecordV2DataType} implementation for {@link Records}.
 */
public final class RecordV2DataTypeImpl implements RecordV2DataType {

    /** Record delta type **/
    private final RecordsDeltaType theDeltaType = new RecordsDeltaType();

    /** The schema that values follow, or null if the data type has none. */
    private final Schema theSchema;

    /**
     * Constructor for the data type without a schema.
     */
    public RecordV2DataTypeImpl() {
        // A null schema leaves validate(Records) with only its null check.
        this(null);
    }

    /**
     * Private so that the only non-null schema comes through withSchema, which has already
     * rejected null.
     */
    private RecordV2DataTypeImpl(Schema schema) {
        theSchema = schema;
    }

    @Override
    public String getTypeName() {
        return "record_v2";
    }

    @Override
    public void writeValue(Records value, OutputStream out) throws IOException {
        value.copyTo(out);
    }

    @Override
    public Records readValue(Bytes bytes) throws InvalidDataException {
        // ArrayBytes exposes its array, offset and length, so RecordsImpl is built over that slice
        // directly; any other Bytes is first turned into an array with toByteArray.
        if (bytes instanceof ArrayBytes) {
            final ArrayBytes iBytes = (ArrayBytes) bytes;
            return new RecordsImpl(iBytes.bytes(), iBytes.offset(), iBytes.length());
        }
        else {
            return readValue(bytes.toByteArray());
        }
    }

    @Override
    public Records readValue(byte[] in, int offset, int length) throws IndexOutOfBoundsException {
        return new RecordsImpl(in, offset, length);
    }

    @Override
    public Records readValue(byte[] in) {
        return new RecordsImpl(in);
    }

    @Override
    public <T> boolean canReadAs(Class<T> classOfT) {
        // True when the requested class is Records or a supertype of it, so Object.class gives
        // true while a subtype of Records gives false.
        return classOfT.isAssignableFrom(Records.class);
    }

    @Override
    public void validate(Records value) throws InvalidDataException {
        // Without a schema the only check is for null. With one, the content is checked against
        // it.
        Objects.requireNonNull(value);
        if (theSchema != null) {
            validate(value, theSchema);
        }
    }

    @Override
    public DeltaType<? extends Records, ?> deltaType(String name) {
        Objects.requireNonNull(name);

        // Only the name of the single delta type matches; any other name, including an empty one,
        // ends in the IllegalArgumentException below.
        if (name.equals(theDeltaType.getName())) {
            return theDeltaType;
        }

        throw new IllegalArgumentException("Unknown delta type '" + name + "'");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <D> DeltaType<? extends Records, ? extends D> deltaType(Class<D> deltaClass) {
        // Only one delta type exists, so any request for RecordsDelta or a supertype of it gets that
        // type. The raw cast bridges the wildcard generics.
        if (deltaClass.isAssignableFrom(RecordsDelta.class)) {
            return (DeltaType<? extends Records, ? extends D>) (DeltaType) theDeltaType;
        }

        throw new IllegalArgumentException("No delta type for " + deltaClass);
    }

    @Override
    public Schema parseSchema(String json) throws SchemaParseException {
        // A new parser is made for each call, and parse errors reach the caller as
        // SchemaParseException.
        return new SchemaParser().parse(json);
    }

    @Override
    public SchemaBuilder schemaBuilder() {
        return new SchemaBuilderImpl();
    }

    @Override
    public RecordsBuilder recordsBuilder() {
        return new RecordsBuilderImpl();
    }

    @Override
    public DeltaType<Records, RecordsDelta> recordsDeltaType() {
        return theDeltaType;
    }

    @Override
    public void validate(Records value, Schema schema) throws InvalidDataException {
        // Validation works by building a validated model of the value against the schema; the
        // model is discarded, so only a thrown InvalidDataException signals failure.
        value.asValidatedModel(schema);
    }

    @Override
    public RecordV2DataType withSchema(Schema schema) {
        // This instance keeps its own schema; the returned one starts with a new delta type and
        // validates every value against the given schema.
        return new RecordV2DataTypeImpl(Objects.requireNonNull(schema));
    }
}
