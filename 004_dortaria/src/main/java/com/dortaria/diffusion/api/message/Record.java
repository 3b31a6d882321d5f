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
 * Defines a single record containing fields. May be included in a {@link RecordsMessage}
 * <P>
 * A Record can contain optional or variable multiplicty fields. Optional fields that have no value are left out
 * when the fields are listed by index (see {@link #getFields()}), so the indexes of all later fields move up.
 * For this reason it is not recommended to access values by index for a field with optional multiplicity
 * 
 */
public class Record implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * With metadata there is one entry per metadata child, in child order: a parsed value, null
     * for an unset optional field, or a List for a repeating field. Without metadata every entry
     * is a non-null String.
     */
    private final List<Object> theFields = new ArrayList<>();
    /**
     * Set only while constructing. Null means an index-only record, and the by-name methods then
     * throw.
     */
    private MRecordImpl theMetadata = null;
    /**
     * Stays null unless metadata was supplied with a marker; while null, emptyField() never
     * matches.
     */
    private String theEmptyFieldValue;

    /**
     * Create and initialise a record using the specified metadata, and optional initial values. If the metadata
     * specifies a message, then it must define exactly one record, or an exception is thrown. If no values are
     * specified for the record, then the defaults in the metadata are used to
     * initialise the record. If values are specified, and their number matches the number of fields required in
     * the metadata, then the values are parsed according to the specified metadata. If they don't match then an
     * exception is thrown.
     * <P>
     * Once created the Record can only be modified by upping the values associated with existing fields in the
     * metadata.
     * 
     * @param metadata
     *            Metadata to use to create and initialise the record
     * @param fieldValues
     *            Optional field values that must match the number of fields required by the metadata, and be
     *            parsable according to the metadata. Use null to specify an empty field, which will be used
     *            for both empty strings and null.
     * @throws MessageException
     *             If the metadata or supplied records are not consistent with a single record defining the record
     *             values for the specified metadata
     */
    public Record(MRecord metadata, String... fieldValues) throws MessageException
    {
        // No empty-field marker, so for this record no value is ever stored raw as an empty field.
        this(null, metadata, fieldValues);
    }

    /**
     * Create and initialise a record using the specified metadata, and optional initial values. If the metadata
     * specifies a message, then it must define exactly one record, or an exception is thrown. If no values are
     * specified for the record, then the defaults in the metadata are used to
     * initialise the record. If values are specified, and their number matches the number of fields required in
     * the metadata, then the values are parsed according to the specified metadata. If they don't match then an
     * exception is thrown.
     * <P>
     * Once created the Record can only be modified by upping the values associated with existing fields in the
     * metadata.
     * 
     * @param metadata
     *            Metadata to use to create and initialise the record
     * @param emptyField
     *            Value that marks an empty field, for fields that allow empty values
     * @param fieldValues
     *            Optional field values that must match the number of fields required by the metadata, and be
     *            parsable according to the metadata. Use null to specify an empty field, which will be used
     *            for both empty strings and null.
     * @throws MessageException
     *             If the metadata or supplied records are not consistent with a single record defining the record
     *             values for the specified metadata
     */
    public static Record createWithMetadata(MRecord metadata, String emptyField, String... fieldValues)
        throws MessageException
    {
        return new Record(emptyField, metadata, fieldValues);
    }

    /**
     * The marker String comes first so this signature cannot clash with the public Record(MRecord,
     * String...). With no metadata the marker is ignored.
     */
    private Record(String emptyField, MRecord metadata, String... fieldValues) throws MessageException
    {
        if (metadata != null)
        {
            theEmptyFieldValue = emptyField;
            setMetadata(metadata, fieldValues);
        }
        else
        {
            // theMetadata is still null here, so addFields cannot reject the values.
            addFields(fieldValues);
        }
    }

    /**
     * Create a Record without metadata. Fields of such a Record are accessed by index only.
     * <P>
     * <b>When not using metadata do not supply null as a value to this method or any other method inserting a new
     * field into the record as null is not allowed !</b> If a null <b>is</b> supplied them it will be converted to
     * an empty string
     * 
     * @param fields
     *            Optional fields to add
     */
    public Record(String... fields)
    {
        // addFields only throws when metadata is set, and this constructor never sets it.
        try
        {
            addFields(fields);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    private void setMetadata(MRecord metadata, String... fieldValues) throws MessageException
    {
        if (metadata.isMessage())
        {
            MMessage message = (MMessage) metadata;
            // Message metadata is accepted only as a wrapper around exactly one record. Zero or
            // two records both throw.
            if (message.childCount() != 1)
            {
                throw new MessageException("Specified message metadata has " + message.childCount()
                    + " records defined - must be 1");
            }

            theMetadata = (MRecordImpl) message.childNodes().get(0);
        }
        else
        {
            theMetadata = (MRecordImpl) metadata;
        }

        // Initialise the fields
        if (fieldValues == null || fieldValues.length == 0)
        {
            // Both a null array and an empty array mean "use the defaults", so there is no way to
            // pass zero explicit values.
            initialiseToDefaults();
        }
        else
        {
            initialiseToFields(fieldValues);
        }
    }


    /**
     * A repeating field gets a list of its minimum count, with every entry the same default
     * object. For example, minimum 2 gives [d, d] and minimum 0 gives an empty list.
     */
    private void initialiseToDefaults()
    {
        for (MNode fieldNode : theMetadata.childNodes())
        {
            MField mField = (MField) fieldNode;
            Multiplicity multiplicity = mField.getMultiplicity();
            Object defaultValue = mField.getDefaultValue();

            if (multiplicity.isRepeating())
            {
                int repeat = multiplicity.getMinimum();
                List<Object> list = new ArrayList<Object>(repeat);
                for (int i = 0; i < repeat; i++)
                {
                    list.add(defaultValue);
                }

                theFields.add(list);
            }
            else if (multiplicity.isSingleOptional())
            {
                // Optional fields start with no value
                theFields.add(null);
            }
            else
            {
                theFields.add(defaultValue);
            }
        }
    }


    /**
     * Consumes the values in metadata order. Each field takes its minimum count, an optional
     * single field takes one if any remain, and a variable field takes every value left. A
     * variable field therefore leaves nothing for fields after it.
     */
    private void initialiseToFields(String... fieldValues) throws MessageException
    {
        int fieldIndex = 0;
        int fieldCount = fieldValues.length;
        int numberRequired = 0;
        for (MNode fieldNode : theMetadata.childNodes())
        {
            MFieldImpl mField = (MFieldImpl) fieldNode;

            // Check field count
            Multiplicity multiplicity = mField.getMultiplicity();
            // Running total of minimums, checked against the whole count. For example, with
            // minimums 1, 2, 0 and only 2 values, the second field throws because 2 < 3.
            numberRequired += multiplicity.getMinimum();
            if (fieldCount < numberRequired)
            {
                throw new MessageException(fieldCount + " fields received when metadata requires "
                    + numberRequired);
            }

            if (multiplicity.isRepeating())
            {
                // Parse each field value in the list, and check maximum
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; i < multiplicity.getMinimum(); i++)
                {
                    String fieldValue = fieldValues[fieldIndex];
                    // A value equal to the marker is stored as the raw String and is not parsed.
                    if (emptyField(mField, fieldValue))
                    {
                        list.add(fieldValue);
                    }
                    else
                    {
                        try
                        {
                            list.add(mField.parse(fieldValue));
                        }
                        catch (Exception ex)
                        {
                            throw new MessageException("Unable to parse field "
                                + mField.getName() + "(" + i + ") with value '" + fieldValue
                                + "'");
                        }
                    }

                    fieldIndex++;
                }

                // Takes all remaining values, so the maximum is the only upper bound on how many
                // are accepted.
                if (multiplicity.isVariable())
                {
                    while (fieldIndex < fieldCount)
                    {
                        String fieldValue = fieldValues[fieldIndex];
                        if (emptyField(mField, fieldValue))
                        {
                            list.add(fieldValue);
                        }
                        else
                        {
                            try
                            {
                                list.add(mField.parse(fieldValue));
                            }
                            catch (Exception ex)
                            {
                                throw new MessageException("Unable to parse field "
                                    + mField.getName() + "(" + list.size() + ")");
                            }
                        }

                        fieldIndex++;
                        if (multiplicity.hasMaximum())
                        {
                            // Checked after each add. For example, with maximum 3 and five
                            // remaining values it throws when the fourth value is added.
                            if (list.size() > multiplicity.getMaximum())
                            {
                                throw new MessageException(
                                    "Too many entries supplied for final variable field - maximum of "
                                        + multiplicity.getMaximum() + " permitted");
                            }
                        }
                    }
                }

                theFields.add(list);
            }
            else
            {
                // Parse the field value
                if (fieldIndex < fieldCount)
                {
                    String fieldValue = fieldValues[fieldIndex];
                    // A null value is stored as "no value" without parsing, whatever the field's
                    // multiplicity.
                    if (fieldValue == null)
                    {
                        theFields.add(null);
                    }
                    else if (emptyField(mField, fieldValue))
                    {
                        theFields.add(fieldValue);
                    }
                    else
                    {
                        // Parse the value
                        try
                        {
                            theFields.add(mField.parse(fieldValue));
                        }
                        catch (Exception ex)
                        {
                            throw new MessageException("Unable to parse field " + mField.getName(), ex);
                        }
                    }

                    fieldIndex++;
                }
                else
                {
                    // This will be an optional field
                    theFields.add(null);
                }
            }
        }

        // Leftover values are an error. For example, 5 values against metadata that consumed 4
        // throws.
        if (fieldCount > fieldIndex)
        {
            throw new MessageException(fieldCount + " fields received when metadata indicates only " + fieldIndex);
        }
    }

    /**
     * Matches only when a marker was given, the value is a String equal to it, and the field's
     * metadata allows empty values.
     */
    private boolean emptyField(MField metadata, Object fieldValue)
    {
        return (fieldValue instanceof String) && theEmptyFieldValue != null && theEmptyFieldValue.equals(fieldValue)
            && metadata.allowsEmpty();
    }


    /**
     * Return the associated metadata, or null if none specified
     */
    public final MRecord getMetadata()
    {
        return theMetadata;
    }

    /**
     * Append all supplied fields to the record. This method must be called before the addField or removeField
     * method calls for this record
     * <P>
     * <b>When not using metadata do not supply null as a value to this method or any other method inserting a new
     * field into the record as null is not allowed !</b> If a null <b>is</b> supplied them it will be converted to
     * an empty string.
     * 
     * @param fields
     *            Fields to add
     * @throws MessageException
     *             if metadata has been specified or in incorrect field values are specified
     */
    public final void addFields(String... fields) throws MessageException
    {
        // Records with metadata have a fixed shape, so no field may be added by position.
        if (theMetadata != null)
        {
            throw new MessageException("Can not add fields to a record with metadata");
        }

        if (fields != null)
        {
            for (String field : fields)
            {
                // Fields can only be added if metadata is not defined
                if (field != null)
                {
                    theFields.add(field);
                }
                else
                {
                    // Null becomes "" so that index-only records never hold null. getField(int)
                    // and removeField rely on this.
                    theFields.add("");
                }
            }
        }
    }

    /**
     * Append all supplied fields to the record. This method must be called before the addField or removeField
     * method calls for this record.
     * <P>
     * <b>When not using metadata do not supply null as a value to this method or any other method inserting a new
     * field into the record as null is not allowed !</b> If a null <b>is</b> supplied them it will be converted into
     * an empty string.
     * 
     * @param fields
     *            Fields to add
     * @throws MessageException
     *             if metadata has been specified or in incorrect field values are specified
     */
    public final void addFields(Collection<?> fields) throws MessageException
    {
        if (theMetadata != null)
        {
            throw new MessageException("Can not add fields to a record with metadata");
        }

        if (fields != null)
        {
            for (Object field : fields)
            {
                // Fields can only be added if metadata is not defined
                if (field != null)
                {
                    // Each element is stored as its toString() form, so non-String values lose
                    // their type.
                    theFields.add(field.toString());
                }
                else
                {
                    theFields.add("");
                }
            }
        }
    }

    /**
     * Add a field at the specified index. An index of zero will insert it at the start of the record and
     * an index of the current number of fields (as returned by size()) will append the field to the record
     * <P>
     * <b>When not using metadata do not supply null as a value to this method or any other method inserting a new
     * field into the record as null is not allowed !</b> If a null <b>is</b> supplied them it will be converted into
     * an empty string.
     * 
     * @param index
     *            Index to add field at valid values are 0 to size(), zero is the start of the record
     * @param field
     *            Field to add
     * @throws MessageException
     *             if metadata has been specified or index is out of range.
     */
    public final void addField(int index, String field) throws MessageException
    {
        // Fields can only be added if metadata is not defined
        if (theMetadata != null)
        {
            throw new MessageException("Can not add fields to a record with metadata");
        }

        try
        {
            if (field != null)
            {
                // List.add accepts 0 to size() inclusive. Any other index raises
                // IndexOutOfBoundsException, which is rethrown as MessageException.
                theFields.add(index, field);
            }
            else
            {
                theFields.add(index, "");
            }
        }
        catch (Exception ex)
        {
            throw new MessageException("Index out of bounds", ex);
        }
    }

    /**
     * Remove field at the specified index
     * 
     * @param index
     *            Index to remove record at
     * @return Field that's been removed
     * @throws MessageException
     *             if metadata has been specified or index is out of range.
     */
    public final String removeField(int index) throws MessageException
    {
        // Fields can only be removed if metadata is not defined
        if (theMetadata != null)
        {
            throw new MessageException("Can not remove fields from a record with metadata");
        }

        try
        {
            // The cast holds because only Strings are stored when there is no metadata.
            return (String) theFields.remove(index);
        }
        catch (Exception ex)
        {
            throw new MessageException("Index out of bounds", ex);
        }
    }

    /**
     * Set field at the specified index with the new value
     * <P>
     * <b>When not using metadata do not supply null as a value to this method or any other method inserting a new
     * field into the record as null is not allowed !</b> If a null <b>is</b> supplied them it will be converted into
     * an empty string.
     * 
     * @param index
     *            Index to set value at
     * @param field
     *            new field value
     * @throws MessageException
     *             if metadata has been specified or index is out of range.
     */
    public final void setField(int index, String field) throws MessageException
    {
        // Fields can only be set by index if metadata is not defined
        if (theMetadata != null)
        {
            throw new MessageException("Can not set value by absolute index within a record with metadata");
        }

        try
        {
            if (field != null)
            {
                // List.set accepts 0 to size()-1 only, so this cannot append.
                theFields.set(index, field);
            }
            else
            {
                theFields.set(index, "");
            }
        }
        catch (Exception ex)
        {
            throw new MessageException("Index out of bounds", ex);
        }
    }

    /**
     * Set one or more fields values to a new values. Use null to set the field to the default value. If a fixed
     * number of values are required, then they must all be specified. If it's a single optional field then a single
     * value should be supplied (or none can be specified).
     * If the field is a repeating field then it will replace all entries with the specified values (using the
     * default value for any missing required entries)
     * <P>
     * Record metadata must be specified to use this method
     * 
     * @param fieldName
     *            Name of field to update
     * @param fieldValues
     *            Values to assign to the named field. Use null as a value to set the field to its default value. If
     *            the values contain null then the field will be specified with its default value.
     * @throws MessageException
     *             if no metadata was specified, or the fieldValue does not allow the new value or the number of
     *             entries is greater than the maximum defined for the field
     */
    public final void setField(String fieldName, Object... fieldValues) throws MessageException
    {
        // Get the index and associated field metadata
        int fieldIndex = getMetadataFieldIndex(fieldName);
        MFieldImpl mField = getMetadataField(fieldIndex);

        Multiplicity multiplicity = mField.getMultiplicity();

        // Clean any null array - null entries handled later
        Object[] valuesToUse;
        if (fieldValues == null)
        {
            // A null array is treated as no values. A single field then gets null, and a repeating
            // field gets its minimum number of defaults.
            valuesToUse = new Object[0];
        }
        else
        {
            valuesToUse = fieldValues;
        }

        // Check number of values supplied relative to the multiplicity
        if (multiplicity.hasMaximum() && valuesToUse.length > multiplicity.getMaximum())
        {
            // The maximum is checked before anything is parsed, so a rejected call leaves the
            // field unchanged.
            throw new MessageException("Too many values specified for " + fieldName + ", maximum is "
                + multiplicity.getMaximum());
        }

        // Only the first value is used; any others up to the maximum are ignored.
        if (multiplicity.isSingle())
        {
            // Parse the value and set the field - only the first value is used
            if (valuesToUse.length == 0 || valuesToUse[0] == null)
            {
                setSingleFieldValue(fieldIndex, mField, null);
            }
            else
            {
                setSingleFieldValue(fieldIndex, mField, valuesToUse[0]);
            }
        }
        else
        {
            // Do multiple values
            List<Object> fieldVals = new ArrayList<Object>();
            for (Object fieldVal : valuesToUse)
            {
                if (fieldVal == null)
                {
                    // A null entry becomes the field's initial default, not an empty marker.
                    fieldVals.add(mField.getInitialDefaultValue());
                }
                else if (emptyField(mField, fieldVal))
                {
                    fieldVals.add(fieldVal);
                }
                else
                {
                    try
                    {
                        fieldVals.add(mField.parse(fieldVal));
                    }
                    catch (Exception ex)
                    {
                        throw new MessageException("Unable to parse value " + fieldVal + " to " +
                            mField.getDataType());
                    }
                }
            }

            // Fill in any missing values up to the required number - only needed if a partial list specified
            int minimum = multiplicity.getMinimum();
            // Pads up to the minimum. For example, minimum 3 with one value supplied appends 2
            // defaults. The new list replaces the old one.
            while (fieldVals.size() < minimum)
            {
                fieldVals.add(mField.getInitialDefaultValue());
            }

            // Update the field at this index
            theFields.set(fieldIndex, fieldVals);
        }
    }

    /**
     * Null clears an optional field. For a mandatory field, null is passed on to mField.parse.
     */
    private void setSingleFieldValue(int fieldIndex, MFieldImpl mField, Object fieldValue) throws MessageException
    {
        if (mField.getMultiplicity().isSingleOptional() && fieldValue == null)
        {
            theFields.set(fieldIndex, null);
        }
        else
        {
            if (emptyField(mField, fieldValue))
            {
                theFields.set(fieldIndex, fieldValue);
            }
            else
            {
                try
                {
                    theFields.set(fieldIndex, mField.parse(fieldValue));
                }
                catch (Exception ex)
                {
                    throw new MessageException("Unable to parse value " + fieldValue + " to " + mField.getDataType(),
                        ex);
                }
            }
        }
    }

    /**
     * Set one or more fields values to a new values. Use null to set the field with no values. If a fixed
     * number of values are required, then they must all be specified. If it's a
     * single optional field then a single value should be supplied (or none can be specified).
     * If the field is a repeating field then it will replace all entries with the specified values, using the
     * default value for any missing required entries.
     * <P>
     * This will have the same effect as the setField(String fieldName, Object... fieldValues) but uses a collection
     * to specify the value(s)
     * <P>
     * Record metadata must be specified to use this method
     * 
     * @param fieldName
     *            Name of field to update
     * @param fieldValues
     *            List of values to assign to the named field. Use null as a value to set the field to its default
     *            value (not applicable for a repeating field).
     * @throws MessageException
     *             if no metadata was specified, or the fieldValue does not allow the new value or the number of
     *             entries is greater than the maximum defined for the field
     */
    public final void setFieldValues(String fieldName, Collection<?> fieldValues) throws MessageException
    {
        if (fieldValues == null)
        {
            // A null collection behaves the same as an empty one.
            setField(fieldName);
        }
        else
        {
            setField(fieldName, fieldValues.toArray());
        }
    }

    /**
     * Append the values to the end of a repeating field. The resulting number of field must not go above the maximum
     * permitted for the field
     * 
     * @param fieldName
     *            Name of field to append to
     * @param fieldValues
     *            Values to append to the named field
     * @return Number of values in the field after the append
     * @throws MessageException
     *             If the field does not accept the value or the metadata was not supplied
     */
    public final int appendToField(String fieldName, Object... fieldValues) throws MessageException
    {
        // Get the index and associated field metadata
        int fieldIndex = getMetadataFieldIndex(fieldName);
        MFieldImpl mField = getMetadataField(fieldIndex);
        Multiplicity multiplicity = mField.getMultiplicity();

        // Check this is a repeating field
        if (multiplicity.isSingle())
        {
            // Single fields hold a bare value, not a list, so there is nothing to append to.
            throw new MessageException("Can not append values to a single multiplicity field");
        }

        // The stored list is changed in place. A parse failure partway through leaves the earlier
        // values appended.
        @SuppressWarnings("unchecked")
        List<Object> fieldVals = (List<Object>) theFields.get(fieldIndex);
        int currentSize = fieldVals.size();

        // Nothing to do...
        if (fieldValues == null || fieldValues.length == 0)
        {
            return currentSize;
        }

        // Check number of values supplied relative to the multiplicity
        if (multiplicity.hasMaximum())
        {
            // Checked on the total before anything is added. For example, with maximum 5 and 3
            // present, appending 3 throws because 6 > 5.
            if (fieldValues.length + currentSize > multiplicity.getMaximum())
            {
                throw new MessageException("Too many values specified for " + fieldName + ", maximum is "
                    + multiplicity.getMaximum());
            }
        }

        // Parse and check allowed values
        for (Object fieldVal : fieldValues)
        {
            if (fieldVal == null)
            {
                fieldVals.add(mField.getInitialDefaultValue());
            }
            else if (emptyField(mField, fieldVal))
            {
                fieldVals.add(fieldVal);
            }
            else
            {
                try
                {
                    fieldVals.add(mField.parse(fieldVal));
                }
                catch (Exception ex)
                {
                    throw new MessageException("Unable to parse value " + fieldVal + " to " + mField.getDataType());
                }
            }
        }

        return fieldVals.size();
    }

    /**
     * Append the values to the end of a repeating field. The resulting number of field must not go above the maximum
     * permitted for the field
     * 
     * @param fieldName
     *            Name of field to append to
     * @param fieldValues
     *            Values to append to the named field
     * @return Number of values in the field after the append
     * @throws MessageException
     *             If the field does not accept the value or the metadata was not supplied.
     */
    public final int appendToField(String fieldName, Collection<?> fieldValues) throws MessageException
    {
        if (fieldValues == null)
        {
            // Calling with no values returns the current count unchanged.
            return appendToField(fieldName);
        }
        else
        {
            return appendToField(fieldName, fieldValues.toArray());
        }
    }

    /**
     * Set the value of a repeating field by its index. The index must be less than the current number of entries
     * in the field - use set field name, value methods if this was not intended
     * 
     * @param fieldName
     *            Name of field to update
     * @param index
     *            Index of field to update
     * @param fieldValue Value to set
     * @throws MessageException
     *             if no metadata was specified, the index is not repeating or the index is out of range
     *             (or negative)
     */
    public final void setField(String fieldName, int index, Object fieldValue) throws MessageException
    {
        // Get the index and associated field metadata
        int fieldIndex = getMetadataFieldIndex(fieldName);
        MFieldImpl mField = getMetadataField(fieldIndex);

        // Check the index
        if (index < 0)
        {
            // Rejected before the list is read, so a negative index never reaches List.set.
            throw new MessageException("Field " + fieldName + " index " + index + " is out of bounds");
        }

        // Check this is a repeating field and the index is within the current range
        Multiplicity multiplicity = mField.getMultiplicity();
        if (!multiplicity.isRepeating())
        {
            throw new MessageException("Unable to set field " + fieldName + " value with index as it is not "
                + "a repeating field");
        }

        @SuppressWarnings("unchecked")
        List<Object> fieldVals = (List<Object>) theFields.get(fieldIndex);
        // The index must be below the current count, so this replaces an entry and never grows the
        // list.
        if (index > (fieldVals.size() - 1))
        {
            throw new MessageException("Field " + fieldName + " index " + index + " is out of bounds");
        }

        // Parse the field value
        if (fieldValue != null)
        {
            if (emptyField(mField, fieldValue))
            {
                fieldVals.set(index, fieldValue);
            }
            else
            {
                try
                {
                    fieldVals.set(index, mField.parse(fieldValue));
                }
                catch (Exception ex)
                {
                    throw new MessageException("Unable to parse value " + fieldValue + " to " + mField.getDataType());
                }
            }
        }
        else
        {
            // Null resets this entry to the field's initial default.
            fieldVals.set(index, mField.getInitialDefaultValue());
        }

        return;
    }

    /**
     * Get field at the specified index. This can be used regardless of whether metadata has been specified
     * 
     * @param index
     *            Index to get value for
     * @return Field value at specified index
     * @throws MessageException
     *             if index is out of range.
     */
    public final String getField(int index) throws MessageException
    {
        // Index-only records map the index directly onto the stored Strings.
        if (theMetadata == null)
        {
            try
            {
                return theFields.get(index).toString();
            }
            catch (Exception ex)
            {
                throw new MessageException("Index out of bounds", ex);
            }
        }

        // Now checking against metadata so must run through fields
        int fieldIndex = 0;
        // With metadata, indexes are flattened across repeating lists. For example, [a, [b, c], d]
        // puts c at index 2 and d at index 3.
        for (Object field : theFields)
        {
            if (field instanceof List<?>)
            {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>)field;
                for (Object listField : list)
                {
                    if (fieldIndex == index)
                    {
                        return listField.toString();
                    }

                    fieldIndex++;
                }
            }
            else if (field != null)
            {
                if (fieldIndex == index)
                {
                    return field.toString();
                }

                fieldIndex++;
            }
        }

        // Reached when the index is at or beyond the flattened count.
        throw new MessageException("Index out of bounds");
    }

    /**
     * Return all field values for the record. Repeating values will be expanded to their individual values
     * and optional fields with no defined value are left out of the returned list. If the Record has fields with
     * a multiplicity of optional then the remaining fields can appear at any index within
     * the list and so it is recommended that if the Record has metadata with optional fields then use
     * {@link #getMappedFields()} or {@link #getFieldValues(String)} instead.
     * 
     * @return List of all field values
     */
    public final List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();

        for (Object field : theFields)
        {
            if (field instanceof List<?>)
            {
                for (Object listField : (List<?>)field)
                {
                    fields.add(listField.toString());
                }
            }
            else
            {
                // Unset optional fields are skipped, so later indexes shift down. For example, [a,
                // null, [b, c]] gives [a, b, c].
                if (field != null)
                {
                    fields.add(field.toString());
                }
            }
        }

        return fields;
    }

    /**
     * Get a list containing all fields in the Record. If the field contains a single value then that is added to
     * the list, otherwise a copy of the list of all values in the field is added.
     * 
     * @return List contain all fields in the Record
     */
    public final List<Object> getMappedFields()
    {
        List<Object> mappedFields = new ArrayList<>(theFields.size());

        for (Object fieldValue : theFields)
        {
            if (fieldValue instanceof List<?>)
            {
                // Lists are copied, so callers can change the result without touching the record.
                // Single values are the same objects.
                mappedFields.add(new ArrayList<Object>((List<?>)fieldValue));
            }
            else
            {
                mappedFields.add(fieldValue);
            }
        }

        return mappedFields;
    }

    /**
     * Get single mapped field - the value can be a single value or a list of values.
     * 
     * @param fieldName
     * @return The mapped field
     * @throws MessageException
     */
    public final Object getMappedField(String fieldName) throws MessageException
    {
        // Get the index and associated field metadata
        int fieldIndex = getMetadataFieldIndex(fieldName);

        // Returns the stored object itself, so a repeating field's list is live and changes to it
        // alter the record.
        return theFields.get(fieldIndex);
    }

    /**
     * Return the value of the single value field with the specified name
     * 
     * @param fieldName
     *            Name of field
     * @return Value of the named field
     * @throws MessageException
     *             If there is no field associated with the specified name or if it's a field with "repeating"
     *             multiplicity
     */
    public final String getField(String fieldName) throws MessageException
    {
        // Get the index and associated field metadata
        int fieldIndex = getMetadataFieldIndex(fieldName);
        MFieldImpl mField = getMetadataField(fieldIndex);

        // Check this is a repeating field
        if (mField.getMultiplicity().isRepeating())
        {
            throw new MessageException("Unable to get field value as it is a repeating field");
        }

        // Return the field value as a string
        Object value = theFields.get(fieldIndex);
        // An unset optional field gives null here, not an exception.
        if (value == null)
        {
            return null;
        }

        return value.toString();
    }

    /**
     * Return value(s) of the field with the specified name
     * 
     * @param fieldName
     *            Name of field
     * @return Value(s) of the named field
     * @throws MessageException
     *             If there is no field associated with the specified name
     */
    public final List<String> getFieldValues(String fieldName) throws MessageException
    {
        // Get the index and associated field metadata
        int fieldIndex = getMetadataFieldIndex(fieldName);
        MFieldImpl mField = getMetadataField(fieldIndex);

        // Get the values as a list
        List<String> values = new ArrayList<String>();

        // Check if this is a repeating field and return list if it is
        if (mField.getMultiplicity().isRepeating())
        {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) theFields.get(fieldIndex);
            for (Object field : list)
            {
                values.add(field.toString());
            }
        }
        else
        {
            Object valueObj = theFields.get(fieldIndex);
            if (valueObj == null)
            {
                // An unset single field gives a one-element list holding null, not an empty list.
                values.add(null);
            }
            else
            {
                values.add(valueObj.toString());
            }
        }

        // Return a list even if we got a single value
        return values;
    }

    /**
     * Get the value of a field with multiplicity > 1 from its index
     * 
     * @param fieldName
     *            Name of field
     * @param index
     *            index of value
     * @return Value of the named fields index value
     * @throws MessageException
     *             If there is no field associated with the specified name or if it's a field with "single"
     *             multiplicity or if the index is out of range
     */
    public final String getField(String fieldName, int index) throws MessageException
    {
        // Get the index and associated field metadata
        int fieldIndex = getMetadataFieldIndex(fieldName);
        MFieldImpl mField = getMetadataField(fieldIndex);

        // Check the index
        if (index < 0)
        {
            throw new MessageException("Index out of bounds");
        }

        // Check this is a repeating field and the index is within the current range
        Multiplicity multiplicity = mField.getMultiplicity();
        if (!multiplicity.isRepeating())
        {
            throw new MessageException("Unable to get field value with index as it is not "
                + "a repeating field");
        }

        @SuppressWarnings("unchecked")
        List<Object> fieldVals = (List<Object>) theFields.get(fieldIndex);
        // Index must be below the current count of this field's values.
        if (index > (fieldVals.size() - 1))
        {
            throw new MessageException("Index out of bounds");
        }

        return fieldVals.get(index).toString();
    }


    private int getMetadataFieldIndex(String fieldName) throws MessageException
    {
        // Check if metadata has been specified
        if (theMetadata == null)
        {
            throw new MessageException("Can not access field by name for a Record that has no metadata");
        }

        // Get the index
        int fieldIndex = theMetadata.getChildIndex(fieldName);
        if (fieldIndex == -1)
        {
            throw new MessageException("No field with name of " + fieldName + " is defined in the Record metadata");
        }

        return fieldIndex;
    }

    private MFieldImpl getMetadataField(int index) throws MessageException
    {
        try
        {
            return (MFieldImpl) theMetadata.getChild(index);
        }
        catch (Exception ex)
        {
            throw new MessageException("Unable to get field at index " + index, ex);
        }
    }

    /**
     * Return the number of fields in the record
     * 
     * @return The total number of fields in the record
     */
    public final int size()
    {
        // Without metadata this is the list size. With metadata, repeating fields are counted by
        // their entries, and an unset optional field still counts as one even though getFields
        // leaves it out.
        if (theMetadata == null)
        {
            return theFields.size();
        }

        // Now checking against metadata so must run through fields
        int size = 0;
        for (Object field : theFields)
        {
            if (field instanceof List<?>)
            {
                size += ((List<?>)field).size();
            }
            else
            {
                size += 1;
            }
        }

        return size;
    }

    /**
     * Return the number of bytes required to represent the record (including delimiters) when using the
     * charset specified in the currently loaded config
     * 
     * @return Number of bytes to hold the record
     */
    public final int sizeInBytes()
    {
        int size = 0;
        // Uses the charset from the config that is loaded at the time of the call.
        String charset = ConfigManager.getConfig().getCharset();

        boolean delimiter = false;
        for (String field : getFields())
        {
            if (delimiter)
            {
                size += 1;
            }
            else
            {
                delimiter = true;
            }

            try
            {
                // Each field adds its encoded length, on top of the delimiter byte
                // between fields. For example, "ab" and "c" give 2 + 1 + 1 = 4.
                size += field.getBytes(charset).length;
            }
            catch (Exception ex)
            {
                // The field is not counted if the charset is not supported
                ex.printStackTrace();
            }
        }

        return size;
    }

    /**
     * Return the number of bytes required to represent the Record (including delimiters) when using the
     * specified charset
     * 
     * @param charset
     *            Name of the charset to encode the fields with
     * @return Number of bytes to hold the record
     * @throws UnsupportedEncodingException
     *             if the charset is not known
     */
    public final int sizeInBytes(String charset) throws UnsupportedEncodingException
    {
        int size = 0;
        boolean delimiter = false;
        // n fields add n-1 delimiter bytes, and an empty record gives 0. For example, "ab" and "c"
        // give 2 + 1 + 1 = 4.
        for (String field : getFields())
        {
            if (delimiter)
            {
                size += 1;
            }
            else
            {
                delimiter = true;
            }

            size += field.getBytes(charset).length;
        }

        return size;
    }

    /**
     * Return the number of characters in the Records
     * 
     * @return Number characters in the records String representation 
     */
    public final int sizeInChars()
    {
        int size = 0;

        boolean delimiter = false;
        for (String field : getFields())
        {
            if (delimiter)
            {
                size += 1;
            }
            else
            {
                delimiter = true;
            }

            // length() counts UTF-16 code units, so a supplementary character counts as 2.
            size += field.length();
        }

        return size;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Matches equals: fields and metadata only. The empty-field marker does not take part.
        result = prime * result + theFields.hashCode();
        result = prime * result + ((theMetadata == null) ? 0 : theMetadata.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so an instance of a subclass is never equal to a plain Record.
        if (getClass() != obj.getClass())
            return false;
        Record other = (Record) obj;
        if (!theFields.equals(other.theFields))
            return false;
        if (theMetadata == null) {
            if (other.theMetadata != null)
                return false;
        } else if (!theMetadata.equals(other.theMetadata))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Output in a readable format showing delimiters and empty fields
        StringBuilder sb = new StringBuilder();
        boolean delimiter = false;
        for (String field : getFields())
        {
            if (delimiter)
            {
                sb.append("<FD>");
            }
            else
            {
                delimiter = true;
            }
            
            // Only Message.EMPTY_FIELD_STRING is shown as <EF>. A record's own marker, if
            // different, is printed as it stands.
            if (Message.EMPTY_FIELD_STRING.equals(field))
            {
                sb.append("<EF>");
            }
            else
            {
                sb.append(field);
            }
        }

        return sb.toString();
    }
}
