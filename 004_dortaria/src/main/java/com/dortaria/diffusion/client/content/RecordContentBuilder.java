package com.dortaria.diffusion.client.content;

import java.nio.charset.Charset;
import java.util.Collection;

/**
 * Builds content made of a list of records. putRecord and putRecords append whole records, while
 * putFields adds fields to the current record instead of starting a new one. For example,
 * putRecord("a") then putFields("b") gives one record holding a and b. The charset sets how field
 * text becomes bytes.
 */
public interface RecordContentBuilder extends ContentBuilder<RecordContentBuilder> {

    /**
     * Adds a new Record instance to the end of the current list. provide the array of valye to be pushed to this Record.
     * internally an immutable Record will be created with the arguments.
     *
     * @param values the immutable values to be added to Record
     * @return this.
     */
    RecordContentBuilder putRecord(String... values);

    /**
     * Adds a new Record instance to the end of the current list. provide the array of values to be pushed to this Record.
     * internally an immutable Record will be created with the arguments.
     *
     * @param collection the immutable values to be added to Record
     * @return this.
     */
    RecordContentBuilder putRecord(Collection<?> collection);

    /**
     * Add existing records to this builder.
     *
     * @param records the array of records
     * @return this.
     */
    RecordContentBuilder putRecords(Record... records);

    /**
     * Add existing records to this builder.
     *
     * @param records the array of records
     * @return this.
     */

    RecordContentBuilder putRecords(Collection<Record> records);

    /**
     * Add fields to the current position of the current {@link Record} in this list.
     *
     * @param values the array of string to add as record fields
     * @return this.
     */
    RecordContentBuilder putFields(String... values);

    /**
     * Add fields to the current position of the current {@link Record} in this list.
     *
     * @param values the String values to add as record fields
     * @return this
     */
    RecordContentBuilder putFields(Collection<?> values);

    /**
     * Set the charset for writing and reading field data.
     * @param charset
     * @throws IllegalArgumentException if the charset is null.
     */
    void charset(Charset charset) throws IllegalArgumentException;
}
