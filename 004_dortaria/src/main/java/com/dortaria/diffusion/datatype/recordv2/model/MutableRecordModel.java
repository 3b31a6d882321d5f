package com.dortaria.diffusion.datatype.recordv2.model;

import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

/**
 * A mutable model of records.
 *
 */
public interface MutableRecordModel extends RecordsModel {

    /**
     * Set the value of a specific field in a record.
     *
     * @param iRecord name for the record
     * @param iRecordIndex 0-based index for the record
     * @param iField name of the field
     * @param iFieldIndex 0-based index for the field
     * @param iValue value for the field
     *
     * @return this MutableRecordModel object
     *
     * @throws SchemaViolationException if the named record is not in the schema
     * or the limit for the record is zero, or the named field is not in the schema
     * or the field cannot hold the given value
     * @throws IndexOutOfBoundsException if the limit is violated
     */
    MutableRecordModel set(String iRecord, int iRecordIndex,
        String iField, int iFieldIndex, String iValue)
            throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Set the value of an entire record or a specific field in a record.
     * If a field is identified, {@link #set(String,int,String,int,String)} will be called to
     * attempt to set the field value.
     * If a record is identified, the iValue string will be parsed to split
     * it into its component values and {@link #add(String[])} will be called to add
     * the values to the record.
     *
     * @param iNameOrId a record name or record indexed field name
     * @param iValue the value (or list of values) to set
     *
     * @return this MutableRecordModel object
     *
     * @throws SchemaViolationException if the named node is not in the schema
     * or the limit is zero, or the named node cannot hold the given value
     * @throws IndexOutOfBoundsException if the limit is violated
     * @throws IllegalArgumentException if the iNameOrId parameter is empty or invalid
     * @throws NumberFormatException if the iNameOrId parameter is not in the correct format (eg. field indices are not numeric)
     */
    MutableRecordModel set(String iNameOrId, String iValue)
            throws SchemaViolationException, IndexOutOfBoundsException, IllegalArgumentException, NumberFormatException;

    /**
     * Add new record to the given record - IF the given record exists and has variable occurs.
     *
     * This method will throw an exception if, after all the fields of the record have been
     * set, there are still unassigned fields. All fields of the record must be represented
     * in the list of values.
     *
     * @param iRecord name for the record to which the values are added
     * @param iIndex 0-based index of iRecord record to which the values are added
     * @param iValues one or more values for the record to add
     *
     * @return this MutableRecordModel object
     *
     * @throws SchemaViolationException if the named record is not in the schema
     * or the limit for the field is zero
     * @throws IndexOutOfBoundsException if the limit is violated
     *
     */
    MutableRecordModel add(String iRecord, int iIndex, String... iValues)
            throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Add new records according to the given set of values.
     *
     * Records that are already present, that have a variable limit and those that
     * have a non-variable limit of 1 are skipped.
     *
     * When iValues are given for a record, who's non-variable limit is greater than 1,
     * this method will add all those values to the next unused record only. This is niche
     * but it can be a useful way to add multiple instances of a record model to a topic
     * when the initial content isn't known, allowing individual records to be set later.
     *
     * @param iValues values to set on newly added records, if any
     *
     * @return this MutableRecordModel object
     *
     * @throws SchemaViolationException if any the given values do not match the newly added
     * records
     * @throws IndexOutOfBoundsException if the limit is violated by the given values
     *
     */
    MutableRecordModel add(String... iValues) throws SchemaViolationException;

    /**
     * Add a new record to the model for every record in the schema that has a variable limit, or a
     * non-variable limit greater than 1.
     *
     * @return this MutableRecordModel object
     * @throws SchemaViolationException if the named record is not in the schema
     * or the limit for the field is zero
     * @throws IndexOutOfBoundsException if the limit is violated
     */
    MutableRecordModel addRecord() throws SchemaViolationException;

    /**
     * Remove the record at the given index - IF more than one record of that type remain.
     *
     * @param iIndex index after which to remove the record
     *
     * @return this MutableRecordModel object
     *
     * @throws SchemaViolationException if the model contains only one instance of the
     * record type.
     * @throws IndexOutOfBoundsException if iIndex is out of bounds
     *
     */
    MutableRecordModel removeRecord(int iIndex) throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Delete the field. Preceding fields remain whilst all subsequent fields must
     * be moved down.
     *
     * WARNING: This may result in the model having insufficient values for the
     * remaining fields and therefore may have a broken internal consistency.
     *
     * An exception will be thrown if iIndex is for a fixed occurrence field.
     * Horizontally variable fields cannot be removed from the middle of the
     * node and can only be removed from the end to ensure internal consistency.
     *
     * @param iRecordId id of the record
     * @param iRecordIndex 0-based index of the record
     * @param iFieldIndex 0-based index of the field
     *
     * @return this MutableRecordModel object
     *
     * @throws SchemaViolationException if iId is not a recognised name or id,
     * or the node at the index is not variable.
     *
     * @throws IndexOutOfBoundsException if iIndex is out of bounds
     *
     */
    MutableRecordModel removeField(String iRecordId, int iRecordIndex, int iFieldIndex)
            throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Clear the content of all variable records in the model.  Overwrites all fields in all
     * records with an empty string.  Fields in records will subsequently answer 0
     * to a call to {@link #fieldCount}.
     *
     * @return this MutableRecordModel
     *
     * @see #clearVariableFields
     */

    MutableRecordModel clearVariableRecords();

    /**
     * Clear the content of a specified record's variable fields.
     *
     * @param iIdentifier record by name or id
     * @param iOccurrence 0-based index of the record to clear
     *
     * @return this MutableRecordModel
     */

    MutableRecordModel clearVariableFields(String iIdentifier, int iOccurrence);
}
