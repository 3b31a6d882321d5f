package com.dortaria.diffusion.datatype.recordv2;

import java.util.Collection;

/**
 * Builder for generating records data type.
 *
 */
public interface RecordsBuilder {

    /**
     * Add an arbitrary number of fields.
     *
     * @param values to add
     * @return this {@link RecordsBuilder}
     */
    RecordsBuilder addFields(Collection<String> values);

    /**
     * Add an arbitrary number of fields.
     *
     * @param values to add
     * @return this {@link RecordsBuilder}
     */
    RecordsBuilder addFields(String... values);

    /**
     * Add a record composed of an arbitrary number of fields.
     *
     * @param fields to add
     * @return this {@link RecordsBuilder}
     */
    RecordsBuilder addRecord(Collection<String> fields);


    /**
     * Add a record composed of an arbitrary number of fields.
     *
     * @param fields in the record
     * @return this {@link RecordsBuilder}
     */
    RecordsBuilder addRecord(String... fields);

    /**
     * Clear the {@link RecordsBuilder} without needing to reallocate the builder.
     *
     * @return this {@link RecordsBuilder}
     */
    RecordsBuilder clear();

    /**
     * @return a new {@link Records} using the current state of the {@link RecordsBuilder}
     */
    Records build();
}
