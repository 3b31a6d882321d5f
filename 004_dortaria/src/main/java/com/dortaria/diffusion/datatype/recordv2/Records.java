package com.dortaria.diffusion.datatype.recordv2;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.recordv2.model.RecordsModel;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;

import java.util.List;

/**
 * A records value, composed of records of string fields.
 *
 */
public interface Records extends Bytes {

    /**
     * Create a delta for transforming this {@link Records} into the supplied {@link Records}.
     *
     * @param other {@link Records} to be transformed into
     * @return the {@link RecordsDelta}
     */
    RecordsDelta diff(Records other);

    /**
     * @param schema the schema to interpret the value with
     * @return the underlying model using the schema
     */
    RecordsModel asModel(Schema schema);

    /**
     * Return the underlying model validated against the schema.
     *
     * @param schema the schema to validate against
     * @return the model
     * @throws InvalidDataException if the Bytes contain invalid data
     */
    RecordsModel asValidatedModel(Schema schema) throws InvalidDataException;

    /**
     *
     * @return records in a list of individual records and fields
     */
    List<List<String>> asRecords();

    /**
     *
     * @return list of individual fields in the message
     */
    List<String> asFields();
}
