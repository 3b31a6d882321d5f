package com.dortaria.diffusion.datatype.recordv2;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;

/**
 * {@link DataType} for {@link Records}.
 *
 */
public interface RecordV2DataType extends DataType<Records> {

    /**
     * Convert a byte array into a {@link Records}.
     *
     * @param in The byte array to be used
     * @param offset array offset
     * @param length length of array
     * @return The bytes to be encapsulated in a {@link Records}
     * @throws IndexOutOfBoundsException if the data doesn't fit
     */
    Records readValue(byte[] in, int offset, int length) throws IndexOutOfBoundsException;

    /**
     * Convert a byte array into a {@link Records}.
     *
     * @param in The byte array to be used
     * @return The bytes wrapped in a {@link Records}
     */
    Records readValue(byte[] in);

    /**
     * @return the {@link DeltaType} for {@link Records}
     */
    DeltaType<Records, RecordsDelta> recordsDeltaType();

    /**
     * Parse a schema.
     *
     * @param value json text
     * @return the schema
     * @throws SchemaParseException on parse error
     */
    Schema parseSchema(String value) throws SchemaParseException;

    /**
     * @return a new {@link RecordsBuilder}
     */
    RecordsBuilder recordsBuilder();

    /**
     * @return a new {@link SchemaBuilder}
     */
    SchemaBuilder schemaBuilder();

    /**
     * Validate the value against schema.
     *
     * @param value to be validated
     * @param schema to use
     * @throws InvalidDataException if the value is not valid for the schema
     */
    void validate(Records value, Schema schema) throws InvalidDataException;

    /**
     * @param schema the schema that values of the returned data type follow
     * @return a data type that validates values against the schema
     */
    RecordV2DataType withSchema(Schema schema);
}
