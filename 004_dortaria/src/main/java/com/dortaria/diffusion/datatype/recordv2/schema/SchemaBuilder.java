package com.dortaria.diffusion.datatype.recordv2.schema;

/**
 * Builds a {@link Schema} for use with a {@link Records} topic.
 *
 * Records must be added as a single occurrence or as multiple occurrences.
 * Multiple record types can be added as required.
 * Fields must be added immediately after the record definition.
 * Multiple field definitions can be added as required.
 * Field types can be string, integer or decimal and can be a single occurrence,
 * a fixed length or a variable length.
 * Records can have fixed length or variable length whereas only one variable
 * length field can be defined per record.
 * Variable length records or fields MUST be at the end of the record/field definition.
 *
 */

public interface SchemaBuilder {

    /**
     * Add a single record with id to the schema.
     *
     * Calling this method means that the record will have only
     * one occurrence in a Records object.
     *
     * @param iRecordName the name for the record
     * @return the schema builder
     *
     * @throws SchemaViolationException if the name is not valid
     * according to Records schema rules
     */
    SchemaBuilder record(String iRecordName) throws SchemaViolationException;

    /**
     * Add a repeating record to the schema.
     *
     * @param iRecordName the name for the record
     * @param iTimes occurrence times for the field
     * @return the schema builder
     * @throws SchemaViolationException if the name is not valid
     * according to Records schema rules or if a sequence range is already set on this Schema
     */
    SchemaBuilder record(String iRecordName, int iTimes) throws SchemaViolationException;

    /**
     * Sequence range record - that is, the minimum or maximum occurrence limits are different.
     * Maximum occurrence must be greater than minimum occurrence, which has a minimum of 1.
     * Only one sequence range is permitted per schema, which must also be the means to specify
     * vertical occurrence variability.
     *
     * @param iRecordName Record Name
     * @param iMinTimes minimum occurrence times for the field
     * @param iMaxTimes maximum occurrence times for the field
     * @return the schema builder
     *
     * @throws SchemaViolationException if the min occurrence is not at least 1
     * or if the max occurrence is not defined correctly in relation to minimum occurrence limit.
     */
    SchemaBuilder record(String iRecordName, int iMinTimes, int iMaxTimes) throws SchemaViolationException;

    /**
     * Add a string field to the last record added to the Schema.
     *
     * @param iFieldName Field name
     * @return the schema builder
     *
     * @throws SchemaViolationException if the name is not valid
     * according to Records schema rules or if there are no records
     */
    SchemaBuilder string(String iFieldName) throws SchemaViolationException;

    /**
     * Add a repeating string field to the last record added to the Schema.
     *
     * @param iFieldName the name for the field
     * @param iTimes occurrence times for the field
     * @return the schema builder
     *
     * @throws SchemaViolationException if the name is not valid
     * according to Records schema rules, oc sequence size range is already set
     * or if there are no records
     */
    SchemaBuilder string(String iFieldName, int iTimes) throws SchemaViolationException;

    /**
     * Field that has a sequence range (min or max occurrence limits are different). Well, in reality the
     * maximum occurrence limit must be greater than the minimum occurrence limit.
     *
     * Minimum limit must be at least 1. This definition of field variability is horizontal and only
     * one sequence range is permitted per record definition.
     *
     * @param iFieldName the name for the field
     * @param iMinTimes minimum occurrence limit
     * @param iMaxTimes maximum occurrence limit
     *
     * @return the schema builder
     *
     * @throws SchemaViolationException if the name is not valid
     * according to Records schema rules, or a sequence size rabge
     * is already set
     */
    SchemaBuilder string(String iFieldName, int iMinTimes, int iMaxTimes) throws SchemaViolationException;

    /**
     * Add an integer field to the last record added to the Schema.
     *
     * @param iFieldName Field name
     * @return the schema builder
     *
     * @throws SchemaViolationException if the name is not valid
     * according to Records schema rules or if there are no records
     */
    SchemaBuilder integer(String iFieldName) throws SchemaViolationException;

    /**
     * Add a repeating integer field to the last record added to the Schema.
     *
     * @param iFieldName the name for the field
     * @param iTimes occurrence times for the field
     * @return the schema builder
     *
     * @throws SchemaViolationException if the name is not valid
     * according to Records schema rules or if a sequence range is already set on the last record, OR
     * if there are no records
     */
    SchemaBuilder integer(String iFieldName, int iTimes) throws SchemaViolationException;

    /**
     * Field with sequence range, on the last record added to the Schema. The minimum occurrence limit
     * must be at least one and only one field with sequence size parameters is permitted per record
     * definition.
     *
     * @param iFieldName Field name
     * @param iMinTimes minimum occurrence limit
     * @param iMaxTimes maximum occurrence limit
     *
     * @return the schema builder
     * @throws SchemaViolationException if the name is not valid according to Records schema rules,
     * a sequence size range is already in use on another field of the last record, or no records have been added
     */
    SchemaBuilder integer(String iFieldName, int iMinTimes, int iMaxTimes) throws SchemaViolationException;

    /**
     * Add a Decimal field to the last record added to the Schema.
     *
     * @param iFieldName Field name
     * @param iScale the scale (decimal places) of the decimal
     * @return the schema builder
     *
     * @throws SchemaViolationException if the name is not valid
     * according to Records schema rules, or if there are no records
     */
    SchemaBuilder decimal(String iFieldName, int iScale) throws SchemaViolationException;

    /**
     * Add a repeating Decimal field to the last record added to the Schema.
     *
     * @param iFieldName Field name
     * @param iScale the scale (decimal places) of the decimal
     * @param iTimes occurrences or range of times the field can occur
     * @return the schema builder
     *
     * @throws SchemaViolationException if the name is not valid
     * according to Records schema rules, if a sequence range is already specified on the current record
     * or if there are no records
     */
    SchemaBuilder decimal(String iFieldName, int iScale, int iTimes) throws SchemaViolationException;

    /**
     * Record field with Sequence Range or occurrence variability.
     *
     * @param iFieldName Field Name
     * @param iScale the scale (decimal places) for the decimal
     * @param iMinTimes minimum occurrence
     * @param iMaxTimes maximum occurrence
     * @return the schema builder
     *
     * @throws SchemaViolationException if the name is not valid
     * according to Records schema rules, if a sequence range is already specified on the current record
     * or is already in place on the last record that was added, or if there are no records
     */
    SchemaBuilder decimal(String iFieldName, int iScale, int iMinTimes, int iMaxTimes) throws SchemaViolationException;

    /**
     * Create a {@link Schema} after all the rules are checked and all Syntax is validated.
     *
     * @return the schema built by the builder
     * @throws SchemaViolationException if problems are found
     */
    Schema build() throws SchemaViolationException;

}
