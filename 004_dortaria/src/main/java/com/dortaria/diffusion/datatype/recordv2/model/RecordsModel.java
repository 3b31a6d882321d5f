package com.dortaria.diffusion.datatype.recordv2.model;

import com.dortaria.diffusion.datatype.recordv2.Records;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

/**
 * A model of Records content.
 *
 * A RecordsModel can be obtained from a {@link Schema} using
 * {@link Schema#createMutableModel()}.
 *
 * A model can contain some/all of the content of a {@link Records}
 * as defined by its Schema.
 *
 * The advantage of the model over the Records data type is that it will
 * convert data types into/from Strings if the underlying Records type is
 * not known. In addition, content can be added or removed from the model.
 * To process the content of a RecordsModel it should be converted into
 * a Records.  This is done with {@link #asRecords()}.
 *
 */
public interface RecordsModel {

    /**
     * Return the string value of a specific field in a record - if it has been set.
     * If it has not been assigned a value, then null is returned.
     *
     * @param iRecord name for the record
     * @param iRecordIndex 0-based index for the record
     * @param iField name of the field
     * @param iFieldIndex 0-based index for the field
     *
     * @return the field, as a String - or null
     *
     * @throws SchemaViolationException if the named record is not in the schema
     * or the limit for the record is zero, or the named field is not in the schema
     * @throws IndexOutOfBoundsException if iFieldIndex is out of bounds
     */
    String get(String iRecord, int iRecordIndex, String iField, int iFieldIndex)
            throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Return the value of the identified record (recordName|recordIndex) or field (recordName|recordIndex|fieldIndex).
     * If it has been assigned a value, then a string version of the value is returned information about that record
     * or field.
     *
     * @param iId a record or record indexed field
     *
     * @return a string describing the given record or a string version of the value of the given field, or null if
     * the fieldIndex is valid but not assigned
     *
     * @throws SchemaViolationException if the named node is not in the schema
     * or the limit is zero
     * @throws IndexOutOfBoundsException if the limit is violated
     * @throws IllegalArgumentException if the iId parameter is empty or invalid
     * @throws NumberFormatException if the iId parameter is not in the correct format (eg. field indices are not numeric)
     */
    String get(String iId) throws SchemaViolationException, IndexOutOfBoundsException, IllegalArgumentException, NumberFormatException;

    /**
     * Return the number of occurrences of a record in the model.
     *
     * @param iNodeName name of the node
     *
     * @return the number of occurrences of the given record
     *
     * @throws SchemaViolationException if the named record is not in the schema
     */
    int recordCount(String iNodeName) throws SchemaViolationException;

    /**
     * Return the number of occurrences of a field in the model or in an empty occurrence of the
     * record.
     *
     * If iValueIndex is out of bounds an IndexOutOfBoundsException will be thrown.
     *
     * @param iRecord name of the record to which the field belongs
     * @param iRecordIndex 0-based index of iRecord record to which the field belongs
     * @param iField name of the field
     *
     * @return the number of occurrences of the given node
     *
     * @throws SchemaViolationException if iRecordIndex is not less than the number of instances
     * @throws IndexOutOfBoundsException if the record has a fixed or minimum occurrence of 0 would carry no information.
     */
    int fieldCount(String iRecord, int iRecordIndex, String iField) throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Parse the model content into a {@link Records}.
     *
     * @return the model content
     */
    Records asRecords();
}
