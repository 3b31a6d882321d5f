package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.MFieldImpl;
import com.dortaria.diffusion.data.metadata.MRecordImpl;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Record class is used to represent a single topic message record, consisting of one or more fields defined as a
 * String list.
 *
 */
public class Record implements Serializable {

	/**
	 * Without metadata theFields holds only Strings. With metadata it holds one entry per metadata
	 * field in metadata order: a parsed value for a single field, a List for a repeating one. The
	 * accessors below rely on this layout.
	 */
	private static final long serialVersionUID = 1L;
	
    /** A list of the fields that define this record. */
    private ArrayList<Object> theFields = new ArrayList<>();

    /** The record meta data. */
    private MRecordImpl theMetadata = null;

    /**
     * Creates a new record from the specified fields.
     *
     * <p>
     * Meta data can optionally be specified for the record. In which case the fields supplied are tested to ensure
     * that they match the defined meta data (cardinality, field names and types).
     * </p>
     *
     * @param metadata the meta data this record is validated against.
     * @param fields the fields specified for this record.
     * @throws MessageException if a problem solving a meta data reference is encountered.
     */
    public Record(MRecord metadata, String... fields) throws MessageException {
        // With metadata the fields are parsed and checked against it; without, they are stored as
        // plain strings.
        if (metadata != null) {
            setMetadata(metadata, fields);
        } else {
            try {
                // theMetadata is still null here, so addFields never reaches its metadata check;
                // the catch only prints to standard error.
                addFields(fields);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates a new record without meta data from the specified fields.
     *
     * @param fields the fields specified for this record.
     */
    public Record(String... fields) {
        // theMetadata is null in this constructor, so the metadata check in addFields is never
        // hit.
        try {
            addFields(fields);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setMetadata(MRecord metadata, String... fields) throws MessageException {
        // Message metadata is accepted only when it wraps exactly one record, which then becomes
        // the record metadata.
        if (metadata.isMessage()) {
            MMessage message = (MMessage) metadata;
            if (message.childCount() != 1) {
                throw new MessageException("Specified message metadata has " + message.childCount()
                                           + " records defined - must be 1");
            }

            // These casts assume the metadata implementation classes; any other MRecord
            // implementation throws ClassCastException.
            theMetadata = (MRecordImpl) message.childNodes().get(0);
        } else {
            theMetadata = (MRecordImpl) metadata;
        }

        // No supplied fields means the record is filled from metadata defaults instead of being
        // checked against input.
        if (fields == null || fields.length == 0) {
            initialiseToDefaults();
        } else {
            initialiseToFields(fields);
        }
    }

    /**
     * Adds one entry per metadata field: the default for a single field, or a List holding minimum
     * copies of it for a repeating one. For example, minimum 2 and default "0" gives [0, 0]. The
     * same default object fills every slot.
     */
    private void initialiseToDefaults() {
        // Initialise fields based on this metadata
        for (MNode fieldNode : theMetadata.childNodes()) {
            MField mField = (MField) fieldNode;
            Multiplicity multiplicity = mField.getMultiplicity();
            Object defaultValue = mField.getDefaultValue();

            if (multiplicity.isRepeating()) {
                int listSize = multiplicity.getMinimum();
                List<Object> list = new ArrayList<Object>(listSize);
                for (int i = 0; i < listSize; i++) {
                    list.add(defaultValue);
                }
                theFields.add(list);
            } else {
                theFields.add(defaultValue);
            }
        }
    }

    /**
     * Consumes the input in metadata order. Example: a fixed single field A, then a variable
     * repeating field B with minimum 2, with input [x, 1, 2, 3], gives A = x and B = [1, 2, 3].
     */
    private void initialiseToFields(String... fields) throws MessageException {
        int fieldIndex = 0;
        int fieldCount = fields.length;

        // At the end of this function we need to validate the number of fields to ensure
        // either that they are equal, or in ranges
        int numberRequired = 0;

        for (MNode fieldNode : theMetadata.childNodes()) {
            MFieldImpl mField = (MFieldImpl) fieldNode;
            Multiplicity multiplicity = mField.getMultiplicity();

            // numberRequired is the running total of minimums. It is checked before each field is
            // read, so a short input fails with a count error rather than an index error.
            numberRequired += multiplicity.getMinimum();
            if (fieldCount < numberRequired) {
                throw new MessageException(fieldCount + " fields received when metadata requires "
                    + numberRequired);
            }

            if (multiplicity.isRepeating()) {
                List<Object> list = new ArrayList<>();

                // Must have a minimum, though may not have more than the minimum
                for (int i = 0; i < multiplicity.getMinimum(); i++) {
                    try {
                        list.add(mField.parse(fields[fieldIndex]));
                        fieldIndex++;
                    } catch (Exception ex) {
                        throw new MessageException("Unable to parse field " + mField.getName() + "(" + i + ")");
                    }
                }

                // If final field is variable then read in the rest of the fields
                if (multiplicity.isVariable()) {
                    // Takes every remaining input value; a later field with a non-zero minimum
                    // then fails the count check above.
                    for (; fieldIndex < fieldCount; fieldIndex++) {
                        try {
                            list.add(mField.parse(fields[fieldIndex]));
                        } catch (Exception ex) {
                            throw new MessageException("Unable to parse field " + mField.getName() + "(" + list.size()
                                + ")");
                        }

                        // The maximum is checked after each append, so the error is raised as soon
                        // as the list grows past it.
                        if (multiplicity.hasMaximum() && list.size() > multiplicity.getMaximum()) {
                            throw new MessageException(
                                "Too many entries supplied for final variable field - maximum of " + multiplicity.getMaximum()
                                    + " permitted");
                        }
                    }
                }

                theFields.add(list);
            } else {
                // A fixed single field always takes one value. An optional one takes a value only
                // while input remains, and otherwise takes its default.
                if (multiplicity.isFixed() || fieldIndex < fieldCount) {
                    try {
                        theFields.add(mField.parse(fields[fieldIndex]));
                        fieldIndex++;
                    } catch (Exception ex) {
                        throw new MessageException("Unable to parse field " + mField.getName(), ex);
                    }
                } else {
                    theFields.add(mField.getDefaultValue());
                }
            }
        }

        // fieldIndex now counts the values consumed, and anything left over is an error, e.g. 3
        // values for two fixed single fields.
        if (fieldCount > fieldIndex) {
            throw new MessageException(fieldCount + " fields received when metadata indicates only "
                + fieldIndex);
        }
    }

    /**
     * Returns the meta data object that this record conforms to.
     *
     * @return the meta data.
     */
    public final MRecord getMetadata() {
        return theMetadata;
    }

    /**
     * Adds fields to the record, all subsequent accessor functions regard the record as having just fields where the
     * metadata is not specified. i.e. count from zero etc.
     *
     * @param fields the fields to be added to the record.
     * @throws MessageException if this method is called for a record that defines metadata.
     */
    public final void addFields(String... fields) throws MessageException {
        // Index-based editing is only for records without metadata, where theFields stays a flat
        // list of Strings.
        if (theMetadata != null) {
            throw new MessageException("Can not add fields to a record with metadata");
        }

        // A null array adds nothing. Null elements are stored as empty strings, so later toString
        // calls never see null.
        if (fields != null) {
            for (String field : fields) {
                if (field != null) {
                    theFields.add(field);
                } else {
                    theFields.add("");
                }
            }
        }
    }

    /**
     * Adds fields to the record, all subsequent accessor functions regard the message as having just fields where the
     * metadata is not specified.
     *
     * @param fields the fields to be added to the record.
     * @throws MessageException if this method is called for a record that defines metadata.
     */
    public final void addFields(Collection<?> fields) throws MessageException {
        if (theMetadata != null) {
            throw new MessageException("Can not add fields to a record with metadata");
        }

        if (fields != null) {
            for (Object field : fields) {
                if (field != null) {
                    // Non-string elements are stored by their toString value, keeping theFields
                    // all Strings.
                    theFields.add(field.toString());
                } else {
                    theFields.add("");
                }
            }
        }
    }

    /**
     * Adds a field to the record.
     *
     * @throws MessageException if this method is called for a record that defines metadata, or if the specified field
     *             number is not within the range zero to the last field position + 1.
     */
    public final void addField(int index, String field) throws MessageException {
        if (theMetadata != null) {
            throw new MessageException("Can not add fields to a record with metadata");
        }

        // Valid positions run from 0 to size() inclusive, so a field can be appended at the end.
        // ArrayList's IndexOutOfBoundsException becomes a MessageException.
        try {
            if (field != null) {
                theFields.add(index, field);
            } else {
                theFields.add(index, "");
            }
        } catch (Throwable ex) {
            throw new MessageException("Index out of bounds", ex);
        }
    }

    /**
     * Removes a field from a record by index.
     *
     * @return the newly removed field.
     * @throws MessageException if this method is called for a record that defines metadata, or if the specified field
     *             number is not a valid field index.
     */
    public final String removeField(int index) throws MessageException {
        if (theMetadata != null) {
            throw new MessageException("Can not remove fields from a record with metadata");
        }

        try {
            // The cast holds because every add path for a record without metadata stores Strings.
            return (String) theFields.remove(index);
        } catch (Throwable ex) {
            throw new MessageException("Index out of bounds", ex);
        }
    }

    /**
     * <p>
     * Sets the record field at position {@code index} to the specified {@code field}. This method replaces the
     * record field value with the new {@code field}, in effect deleting the field previously located at that field
     * position.
     * </p>
     * <br>
     * Replaces a field at a chosen field position with the new field {@code value}. This method cannot be used with
     * records derived from metadata.
     *
     * @param index the field number to set the value for, this must within the range zero to the last field position.
     * @param field the field value to be substituted.
     * @throws MessageException if this method is called for a record with metadata, or if the specified field number is
     *             not a valid field index.
     */
    public final void setField(int index, String field) throws MessageException {
        if (theMetadata != null) {
            throw new MessageException("Can not set value by absolute index within a record with metadata");
        }

        // Unlike addField, only existing positions 0 to size() - 1 are accepted.
        try {
            if (field != null) {
                theFields.set(index, field);
            } else {
                theFields.set(index, "");
            }
        } catch (Throwable ex) {
            throw new MessageException("Index out of bounds", ex);
        }
    }

    /**
     * Sets the identified field with one or more field values. The record must have metadata associated with it for
     * given {@code name} field access by name. If required this method must be passed an array of parameters taking a
     * array of objects, or a collection object.
     *
     * @param name the record field name.
     * @param values the field values to be set on the field.
     * @throws MessageException if this method is called for a record with no metadata, if the specified field name is
     *             not defined, or there is a problem with a supplied value with respect to the data type of the field.
     */
    public final void setField(String name, Object... values) throws MessageException {
        // fieldIndex serves as both the metadata child index and the position in theFields, which
        // the layout rule keeps aligned.
        int fieldIndex = getMetadataFieldIndex(name);
        MFieldImpl mField = getMetadataField(fieldIndex);
        Multiplicity multiplicity = mField.getMultiplicity();

        // Convert null values array to empty list
        Object[] suppliedValues;
        if (values == null) {
            suppliedValues = new Object[0];
        } else {
            suppliedValues = values;
        }

        // Ensure that the number of values is not > than the maximum required
        if (multiplicity.hasMaximum() && suppliedValues.length > multiplicity.getMaximum()) {
            throw new MessageException("Too many values specified for " + name + ", maximum is "
                + multiplicity.getMaximum());
        }

        // If this is meant to be a single value then perform the set operation in a different way
        if (multiplicity.isSingle()) {
            // Replace value at index in theFields
            if (suppliedValues.length == 0 || suppliedValues[0] == null) {
                // A missing or null value resets a single field to the metadata's initial default.
                theFields.set(fieldIndex, mField.getInitialDefaultValue());
            } else {
                try {
                    theFields.set(fieldIndex, mField.parse(suppliedValues[0]));
                } catch (Exception ex) {
                    throw new MessageException("Unable to parse value " + suppliedValues[0] + " to "
                        + mField.getDataType());
                }
            }
        } else {
            // Build list of values to replace what's there - taking the opportunity to parse the values
            List<Object> list = new ArrayList<Object>();
            // The new list is built in full before it replaces the stored one, so a parse failure
            // leaves the field unchanged.
            for (Object suppliedValue : suppliedValues) {
                if (suppliedValue == null) {
                    // Null here means the first default value as defined on the meta data
                    list.add(mField.getInitialDefaultValue());
                } else {
                    try {
                        list.add(mField.parse(suppliedValue));
                    } catch (Exception ex) {
                        throw new MessageException("Unable to parse value " + suppliedValue + " to "
                            + mField.getDataType());
                    }
                }
            }

            // Pad to minimum size if required
            int minimum = multiplicity.getMinimum();
            // Example: minimum 3 and values (a) store [a, d, d], where d is the initial default.
            while (list.size() < minimum) {
                list.add(mField.getInitialDefaultValue());
            }

            theFields.set(fieldIndex, list);
        }
    }

    /**
     * Sets the identified field with one or more field values. The record must have metadata associated with it for
     * given {@code name} field access by name. If required this method must be passed an array of parameters taking a
     * array of objects, or a collection object.
     *
     * @param name the record field name.
     * @param values the field values to be set on the field.
     * @throws MessageException if this method is called for a record with no metadata, if the specified field name is
     *             not defined, or there is a problem with a supplied value with respect to the data type of the field.
     */
    public final void setFieldValues(String name, Collection<?> values) throws MessageException {
        if (values == null) {
            // A null collection supplies no values, so the field reverts to its initial default or
            // to a list padded to the minimum.
            setField(name);
        } else {
            setField(name, values.toArray());
        }
    }

    /**
     * Appends one or more values to an identified record field. The record must have metadata associated with it for
     * given {@code name} field access by name.
     *
     * @param name the record field name.
     * @param values the field values to be appended to the field.
     * @return an integer indicating the current number of values assigned to the field.
     * @throws MessageException if this method is called for a record with no metadata, if the specified field name is
     *             not defined, or there is a problem with a supplied value with respect to the data type of the field.
     */
    public final int appendToField(String name, Object... values) throws MessageException {
        int fieldIndex = getMetadataFieldIndex(name);
        MFieldImpl mField = getMetadataField(fieldIndex);
        Multiplicity multiplicity = mField.getMultiplicity();
        // Non-single fields are stored as Lists, which the cast below relies on.
        if (multiplicity.isSingle()) {
            throw new MessageException("Can not append values to a single multiplicity field");
        }

        // Use the same list we already have
        List<Object> currentValues = (List) theFields.get(fieldIndex);
        int currentSize = currentValues.size();

        // No supplied values so just return number of existing values
        if (values == null || values.length == 0) {
            // With nothing to add, the current count is returned without checking the maximum.
            return currentSize;
        }

        // Check if maximum will be reached
        if (multiplicity.hasMaximum() && (values.length + currentSize) > multiplicity.getMaximum()) {
            // Existing plus new values must fit the maximum, e.g. maximum 5 with 3 stored rejects
            // 3 more.
            throw new MessageException("Too many values specified for " + name + ", maximum is "
                + multiplicity.getMaximum());
        }

        // Add the values to the list
        for (Object value : values) {
            // Values go straight into the stored list, so a parse failure leaves any earlier
            // values from this call appended.
            if (value == null) {
                // Initial default value is meant here
                currentValues.add(mField.getInitialDefaultValue());
            } else {
                try {
                    currentValues.add(mField.parse(value));
                } catch (Exception ex) {
                    throw new MessageException("Unable to parse value " + value + " to " + mField.getDataType());
                }
            }
        }

        return currentValues.size();
    }

    /**
     * Appends one or more values to an identified record field. The record must have metadata associated with it for
     * given {@code name} field access by name.
     *
     * @param name the record field name.
     * @param values the field values to be appended to the field.
     * @return an integer indicating the current number of values assigned to the field.
     * @throws MessageException if this method is called for a record with no metadata, if the specified field name is
     *             not defined, or there is a problem with a supplied value with respect to the data type of the field.
     */
    public final int appendToField(String name, Collection<?> values) throws MessageException {
        if (values == null) {
            // With no values, this only returns the current count.
            return appendToField(name);
        }
        return appendToField(name, values.toArray());
    }

    /**
     * Sets a value on the identified repeating record field at position {@code index}. The record must have metadata
     * associated with it for given {@code name} field access by name.
     *
     * @param name the record field name.
     * @param index the position within the repeating field.
     * @param value the value to be assigned to the field.
     * @throws MessageException if this method is called for a record with no metadata, if the specified field name is
     *             not defined, if the field is not repeating, if the {@code index} is out of bounds, or there is a
     *             problem with the supplied value with respect to the data type of the field.
     */
    public final void setField(String name, int index, Object value) throws MessageException {
        int fieldIndex = getMetadataFieldIndex(name);
        MFieldImpl mField = getMetadataField(fieldIndex);

        if (index < 0) {
            throw new MessageException("Field " + name + " index " + index + " is out of bounds");
        }

        Multiplicity multiplicity = mField.getMultiplicity();
        if (!multiplicity.isRepeating()) {
            throw new MessageException(
                "Unable to set field " + name + " value with index as it is not a repeating field");
        }

        List<Object> list = (List) theFields.get(fieldIndex);
        // Only existing positions can be replaced; appendToField is the way to grow the list.
        if (index > (list.size() - 1)) {
            throw new MessageException("Field " + name + " index " + index + " is out of bounds");
        }

        // Update the current list with the parsed value
        if (value != null) {
            try {
                list.set(index, mField.parse(value));
            } catch (Exception ex) {
                throw new MessageException("Unable to parse value " + value + " to " + mField.getDataType());
            }
        } else {
            // Initial default value is meant here
            list.set(index, mField.getInitialDefaultValue());
        }
    }

    /**
     * Returns the field referenced by the field position {@code index}. For a record with meta data, repeating fields
     * are expanded so that each of their values counts as one position.
     *
     * @param index the field number to return, this must within the range zero to the last field position.
     * @return the field value.
     * @throws MessageException if the field number is not a valid field index.
     */
    public final String getField(int index) throws MessageException {
        // Without metadata the index is a direct list position.
        if (theMetadata == null) {
            try {
                return theFields.get(index).toString();
            } catch (Throwable ex) {
                throw new MessageException("Index out of bounds", ex);
            }
        }

        // With metadata, walk the fields expanding repeating fields into their values
        int fieldIndex = 0;
        // Each value of a repeating field counts as its own position, e.g. [a, [b, c], d] gives c
        // at 2 and d at 3.
        for (Object field : theFields) {
            if (field instanceof List) {
                // Repeating fields come back as Lists of values
                List<?> list = (List) field;
                for (Object listField : list) {
                    if (fieldIndex == index) {
                        return listField.toString();
                    }
                    fieldIndex++;
                }
            } else {
                if (fieldIndex == index) {
                    return field.toString();
                }
                fieldIndex++;
            }
        }

        throw new MessageException("Index out of bounds");
    }

    /**
     * Returns the field list associated with this record. If the record has no metadata association then this list is a
     * straight representation of the current fields. However, if a record has a metadata associated with it then the
     * list returned will be expanded to match the fields defined by the meta data. For instance, if the meta data were
     * defined to be a record with three single (one each) fields, then the returned list would be the three field
     * individually.
     *
     * @return the list of fields.
     */
    public final List<String> getFields() {
        // Flattened in the same order that getField(int) indexes and size() counts.
        List<String> fields = new ArrayList<String>();
        for (Object field : theFields) {
            if (field instanceof List) {
                // Repeating fields come back as Lists of values
                for (Object listField : (List) field) {
                    fields.add(listField.toString());
                }
            } else {
                fields.add(field.toString());
            }
        }
        return fields;
    }

    /**
     * Returns a mapped {@link List} representation of this record. Each top level field is either its value or, for a
     * field defined as repeating in the meta data, a copy of the {@link List} of its values.
     *
     * @return a mapped {@link List} representation of the record.
     */
    public final List<Object> getMappedFields() {
        // Lists are copied, so changing the result doesn't alter this record; the values inside
        // are shared.
        List<Object> mappedFields = new ArrayList<Object>(theFields.size());
        for (Object fieldValue : theFields) {
            if (fieldValue instanceof List) {
                // Repeating fields represented internally as Lists
                mappedFields.add(new ArrayList((List) fieldValue));
            } else {
                mappedFields.add(fieldValue);
            }
        }
        return mappedFields;
    }

    // Meta data based get methods

    /**
     * Returns the identified field as determined by the field {@code name}. The record must have metadata associated
     * with it for given {@code name} field access by name, and that name be associated with a single multiplicity
     * field.
     *
     * @param name the record field name.
     * @return the requested field.
     * @throws MessageException if this method is called for a record with no metadata, if the specified field is not
     *             single cardinality.
     */
    public final String getField(String name) throws MessageException {
        // Check that the field exists in this record
        int fieldIndex = getMetadataFieldIndex(name);
        MFieldImpl mField = getMetadataField(fieldIndex);

        // Repeating fields need getField(name, index) or getFieldValues.
        if (mField.getMultiplicity().isRepeating()) {
            throw new MessageException("Unable to get field value as it is a repeating field");
        }

        return theFields.get(fieldIndex).toString();
    }

    /**
     * Returns all the fields values for the record field identified as determined by the field {@code name}. This
     * method returns all the field values for single or repeating fields. The record must have metadata associated with
     * it for given {@code name} field access by name.
     *
     * @param name the record field name.
     * @return the requested field.
     * @throws MessageException if this method is called for a record with no metadata, or for a field with a name that
     *             does not exist.
     */
    public final List<String> getFieldValues(String name) throws MessageException {
        // Check that the field exists in this record
        int fieldIndex = getMetadataFieldIndex(name);
        MFieldImpl mField = getMetadataField(fieldIndex);

        // Prepare to return values
        List<String> values = new ArrayList<String>();
        if (mField.getMultiplicity().isRepeating()) {
            List<Object> currentValues = (List) theFields.get(fieldIndex);
            for (Object currentValue : currentValues) {
                values.add(currentValue.toString());
            }
        } else {
            values.add(theFields.get(fieldIndex).toString());
        }

        return values;
    }

    /**
     * Returns the identified field as determined by the field {@code name}. The record must have metadata associated
     * with it for given {@code name} field access by name, and that name be associated with a repeating multiplicity
     * field.
     *
     * @param name the record field name.
     * @param index the field number to return, this must within the range zero to the last field position.
     * @return the field value.
     * @throws MessageException if this method is called for a record with no metadata, if the specified field is not
     *             repeating cardinality, or if the {@code index} is not a valid entry in the field
     */
    public final String getField(String name, int index) throws MessageException {
        // Check that the field exists in this record
        int fieldIndex = getMetadataFieldIndex(name);
        MFieldImpl mField = getMetadataField(fieldIndex);

        // Check the index
        if (index < 0) {
            throw new MessageException("Index out of bounds");
        }

        Multiplicity multiplicity = mField.getMultiplicity();
        if (!multiplicity.isRepeating()) {
            throw new MessageException("Unable to get field value with index as it is not a repeating field");
        }

        List<Object> list = (List) theFields.get(fieldIndex);
        if (index > (list.size() - 1)) {
            throw new MessageException("Index out of bounds");
        }

        return list.get(index).toString();
    }

    /**
     * Returns the metadata field index, first checking that the field name exists and throwing {@link MessageException}
     * if it does not.
     *
     * @param name the field name
     * @return integer representation of the field
     * @throws MessageException if the record has no metadata or the specified field name does not exist
     */
    private int getMetadataFieldIndex(String name) throws MessageException {
        if (theMetadata == null) {
            throw new MessageException("Can not access field by name for a Record that has no metadata");
        }

        // Check that the field exists in this record
        int fieldIndex = theMetadata.getChildIndex(name);
        // getChildIndex reports an unknown name as -1.
        if (fieldIndex == -1) {
            throw new MessageException("No field with name of " + name + " is defined in the Record metadata");
        }
        return fieldIndex;
    }

    /**
     * Returns the metadata field at the specified index, throwing {@link MessageException} if it can not be obtained.
     *
     * @param index the field index
     * @return field
     * @throws MessageException if the field at the specified index can not be obtained
     */
    private MFieldImpl getMetadataField(int index) throws MessageException {
        try {
            return (MFieldImpl) theMetadata.getChild(index);
        } catch (Exception ex) {
            throw new MessageException("Unable to get field at index " + index, ex);
        }
    }

    /**
     * Returns the size of the record, this will be the number of fields.
     *
     * @return the number of fields in the record.
     */
    public final int size() {
        if (theMetadata == null) {
            return theFields.size();
        }

        // With metadata each value of a repeating field counts once, matching getFields().size().
        int size = 0;
        for (Object field : theFields) {
            if (field instanceof List) {
                size += ((List) field).size();
            } else {
                size++;
            }
        }

        return size;
    }

    /**
     * Returns the size of the record, as a byte count, so accounting for both the owning instance charset and the word
     * delimiters required to complete the record.
     *
     * @return the number of bytes required to represent the fields that comprise the record.
     */
    public final int sizeInBytes() {
        int size = 0;
        // Uses the configured charset and counts one byte between fields. For example, [ab, c] in
        // a single-byte charset gives 2 + 1 + 1 = 4.
        String charset = ConfigManager.getConfig().getCharset();

        // Add delimiters between appropriate fields only
        boolean delimiter = false;
        for (String field : getFields()) {
            if (delimiter) {
                size++;
            } else {
                delimiter = true;
            }

            try {
                size += field.getBytes(charset).length;
            } catch (Exception ex) {
            }
        }

        return size;
    }

    /**
     * Returns the size of the record, as a byte count, so accounting for both the records charset and the word
     * delimiters required to complete the record.
     *
     * @param charset the charset required.
     * @return the byte size of the record fields.
     * @throws UnsupportedEncodingException if a charset name is specified that is not recognised by the platform.
     */
    public final int sizeInBytes(String charset) throws UnsupportedEncodingException {
        // Counts only the separators between fields, so [ab, c] in a single-byte charset gives 2 +
        // 1 + 1 = 4.
        int size = 0;

        // Add delimiters between appropriate fields only
        boolean delimiter = false;
        for (String field : getFields()) {
            if (delimiter) {
                size++;
            } else {
                delimiter = true;
            }

            size += field.getBytes(charset).length;
        }

        return size;
    }

    /**
     * Returns the size of the record, as a character count, so accounting for both the word delimiters required to
     * complete the record.
     *
     * @return the size in characters.
     */
    public final int sizeInChars() {
        // Counts Java chars plus one separator between fields, so [ab, c] gives 4.
        int size = 0;

        // Add delimiters between appropriate fields only
        boolean delimiter = false;
        for (String field : getFields()) {
            if (delimiter) {
                size++;
            } else {
                delimiter = true;
            }

            size += field.length();
        }

        return size;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Add delimiters between appropriate fields only
        boolean delimiter = false;
        for (String field : getFields()) {
            if (delimiter) {
                sb.append("<FD>");
            } else {
                delimiter = true;
            }

            // Only a field exactly equal to the empty-field marker is shown as <EF>; separators
            // are shown as <FD>.
            if (Message.EMPTY_FIELD_STRING.equals(field)) {
                sb.append("<EF>");
            } else {
                sb.append(field);
            }
        }

        return sb.toString();
    }
}
