package com.dortaria.diffusion.client.content;

import java.util.Collection;

/**
 * A {@link Content} builder for {@link Record} values.
 *
 * <p>
 * Implementations of this interface are not required to be thread safe.
 *
 * @see Content
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface RecordContentBuilder
    extends ContentBuilder<RecordContentBuilder> {

    /**
     * Adds the fields to the content and instructs the content to append it's
     * record delimiter at the end.
     *
     * @param fields
     *            The fields to be added to the content.
     * @return This builder.
     */
    RecordContentBuilder putRecord(String... fields);

    /**
     * Adds the fields to the content and instructs the content to append it's
     * record delimiter at the end.
     *
     * @param fields
     *            The fields to be added to the content.
     * @return This builder.
     */
    RecordContentBuilder putRecord(Collection<?> fields);

    /**
     * The records are added to the content and each record is appended followed
     * by the record delimiter.
     *
     * @param records
     *            The record values to be added to the content.
     * @return This builder.
     */
    RecordContentBuilder putRecords(Record... records);

    /**
     * The records are added to the content and each record is appended followed
     * by the record delimiter.
     *
     * @param records
     *            The record values to be added to the content.
     * @return This builder.
     */
    RecordContentBuilder putRecords(Collection<Record> records);

    /**
     * The fields are added to the content without adding a record delimiter at
     * the end. This method doesn't support adding {@code null}. If you need to
     * add {@code null} you can use {@link Record#EMPTY_FIELD_STRING}.
     *
     * @param fields
     *            The fields to be added to the content.
     * @return This builder.
     *
     */
    RecordContentBuilder putFields(String... fields);

    /**
     * The fields are added to the content without adding a record delimiter at
     * the end. This method doesn't support adding {@code null}. If you need to
     * add {@code null} you can use {@link Record#EMPTY_FIELD_STRING}.
     *
     * @param fields
     *            The fields to be added to the content.
     * @return This builder.
     *
     */
    RecordContentBuilder putFields(Collection<?> fields);
}
