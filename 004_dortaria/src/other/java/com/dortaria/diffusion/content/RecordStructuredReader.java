package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.record.MStringImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of StructuredReader.
 *
 */
final class RecordStructuredReader implements Record.StructuredReader {

    /** Map of field names to values. */
    private final Map<String, Object> theFields;

    /**
     * A field value equal to this value, for a field that allows empty, is
     * accepted as is rather than being parsed by the field metadata.
     */
    private final String theEmptyFieldValue;

    /**
     * Constructor. Initialises a new instance of this class.
     *
     * @param aRecord
     *            The record from which values will be read.
     * @param aMetadata
     *            The metadata against which the field values will be validated.
     * @throws IllegalArgumentException
     *             if any argument is null.
     * @throws MetadataViolationException
     *             if the record and metadata are incompatible (e.g. number of
     *             fields in record less than minimum required or > maximum
     *             permitted).
     */
    RecordStructuredReader(
        final RecordImpl aRecord,
        final MRecord aMetadata
        ) throws IllegalArgumentException, MetadataViolationException {
        // By default only "" marks an empty field, and processFieldValue accepts "" in any case.
        this(aRecord, aMetadata, "");
    }

    /**
     * Constructor. Initialises a new instance of this class.
     *
     * @param aRecord
     *            The record from which values will be read.
     * @param aMetadata
     *            The metadata against which the field values will be validated.
     * @param aEmptyFieldValue
     *            The string value that signifies an empty field.
     * @throws IllegalArgumentException
     *             if any argument is null.
     * @throws MetadataViolationException
     *             if the record and metadata are incompatible (e.g. number of
     *             fields in record less than minimum required or > maximum
     *             permitted).
     */
    RecordStructuredReader(
        final RecordImpl aRecord,
        final MRecord aMetadata,
        final String aEmptyFieldValue
        ) throws IllegalArgumentException, MetadataViolationException {
        this.theFields = new HashMap<String, Object>();
        if (aRecord == null) {
            throw new IllegalArgumentException("Null record");
        }
        if (aMetadata == null) {
            throw new IllegalArgumentException("Null record metadata");
        }
        if (aEmptyFieldValue == null) {
            throw new IllegalArgumentException("Null emptyFieldValue");
        }
        this.theEmptyFieldValue = aEmptyFieldValue;
        // Values are parsed and checked against the metadata once, here. The getters only look
        // them up.
        initialiseToFields(aMetadata, aRecord.fields());
    }

    /**
     * Initialise all the fields to their given values.
     *
     * @param aMetadata
     *            The metadata that is used to validate the stored values.
     * @param aFields
     *            The fields in the Record.
     * @throws MetadataViolationException
     *            if the fields do not match the metadata.
     */
    private void initialiseToFields(final MRecord aMetadata,
                                    final List<String> aFields)
        throws MetadataViolationException {

        // Record fields are consumed left to right in metadata order, so position, not name,
        // decides which value belongs to which field.
        int fieldIndex = 0;
        final int fieldCount = aFields.size();
        int numberRequired = 0;
        for (final MNode fieldNode : aMetadata.childNodes()) {
            final MStringImpl mField = (MStringImpl) fieldNode;

            final String fieldName = mField.getName();
            final MNode.Multiplicity multiplicity = mField.getMultiplicity();

            // numberRequired is the running sum of minimums up to and including this field.
            // Example: minimums 1, 2, 0 against a 2-field record fail at the second field, because
            // 3 are required.
            numberRequired += multiplicity.minimum();
            if (fieldCount < numberRequired) {
                throw new MetadataViolationException("Fields in record "
                    + "exhausted processing " + fieldName + " as "
                    + fieldCount + " fields received when metadata "
                    + "requires " + numberRequired);
            }
            // A repeating field consumes its occurrences and returns the next index to read.
            if (multiplicity.isRepeating()) {
                fieldIndex = processRepeatingField(mField,
                                                   multiplicity,
                                                   fieldIndex,
                                                   aFields);
            } else if (multiplicity.isFixed()
                || fieldIndex < fieldCount) {
                // A fixed field is always read. An optional one is read only while record fields
                // remain.
                try {
                    this.theFields.put(fieldName,
                                       processFieldValue(aFields.get(fieldIndex),
                                                         mField));
                    fieldIndex++;
                } catch (final MetadataViolationException ex) {
                    // Only the message of the cause is kept, prefixed with the field name and
                    // index; the cause itself is not chained.
                    throw new MetadataViolationException("Unable to parse "
                        + "field " + fieldName + " at index "
                        + fieldIndex
                        + " in Record :" + ex.getMessage());
                } catch (final IndexOutOfBoundsException ex) {
                    throw new MetadataViolationException("Mandatory field "
                        + fieldName + " at index " + fieldIndex
                        + " not found in Record");
                }
            } else {
                // An optional field with no value left is stored as null, so getField still treats
                // the name as known.
                this.theFields.put(fieldName, null);
                fieldIndex++;
            }
        }

        // Now ensure that we have done all the fields
        if (fieldCount > fieldIndex) {
            // Record fields not claimed by the metadata are an error. Example: 5 fields against
            // metadata that consumes 4 fail here.
            throw new MetadataViolationException(fieldCount
                + " fields in Record when metadata allows only "
                + fieldIndex);
        }
    }

    /**
     * Process the occurrences of a repeating field.
     *
     * @param aField
     *            The metadata for the field that has occurred.
     * @param aMultiplicity
     *            The multiplicity of the field.
     * @param aFieldIndex
     *            The index of the next field in the content that is to be
     *            processed.
     * @param aFields
     *            The fields in the content.
     * @return The next index to be processed.
     * @throws MetadataViolationException
     *             If the number of occurrences of the field violates the
     *             multiplicity of the field or the format of the value and
     *             / or length of the value of any single occurrence is
     *             incorrect.
     */
    private int processRepeatingField(
        final MStringImpl aField,
        final MNode.Multiplicity aMultiplicity,
        final int aFieldIndex,
        final List<String> aFields) throws MetadataViolationException {

        final String fieldName = aField.getName();
        int newFieldIndex = aFieldIndex;
        final List<String> list = new ArrayList<String>();
        // Mandatory occurrences are read first. Running out of record fields here is reported as a
        // metadata violation, not an index error.
        for (int i = 0; i < aMultiplicity.minimum(); i++, newFieldIndex++) {
            try {
                list.add(processFieldValue(aFields.get(newFieldIndex),
                                           aField));
            } catch (final MetadataViolationException ex) {
                // The number in brackets is the occurrence that failed, equal to the count already
                // read.
                throw new MetadataViolationException("Unable to parse "
                    + "field " + fieldName
                    + "(" + list.size() + ")");
            } catch (final IndexOutOfBoundsException ex) {
                // Ran out of fields whilst processing mandatory occurrences.
                throw new MetadataViolationException("Mandatory occurrence "
                    + fieldName
                    + "(" + i + ") not found in Record");
            }
        }
        // A variable repeating field takes every remaining record field.
        if (aMultiplicity.isVariable()) {
            for (; newFieldIndex < aFields.size(); newFieldIndex++) {
                try {
                    list.add(processFieldValue(aFields.get(newFieldIndex),
                                               aField));
                } catch (final MetadataViolationException ex) {
                    throw new MetadataViolationException("Unable to parse "
                        + "field " + fieldName
                        + "(" + list.size() + ")");
                }
                // The maximum is checked after each addition, so the error is raised as soon as
                // the count goes over it.
                if (aMultiplicity.hasMaximum()
                    && list.size() > aMultiplicity.maximum()) {
                    throw new MetadataViolationException("Too many entries "
                        + "supplied for final variable field "
                        + fieldName + " - maximum of "
                        + aMultiplicity.maximum() + " permitted");
                }
            }
        }
        this.theFields.put(fieldName, list);
        return newFieldIndex;
    }

    /**
     * Process a single field value. This method ensures that the field value
     * complies with the metadata.
     * <br/><br/>
     * The raw field value passed to this method must comply with the
     * following rules.
     * <ol>
     * <li>A 0 length field is always accepted.</li>
     * <li>A field equal to the empty field value is accepted if the metadata
     * allows the field to be empty.</li>
     * <li>All other values must be capable of being parsed by the field
     * metadata</li>
     * </ol>
     *
     * @param aValue
     *            The raw field value (retrieved from the Record)
     * @param aMField
     *            The metadata for the field.
     * @return The processed value.
     * @throws MetadataViolationException
     *             If the value does not comply with the metadata.
     */
    private String processFieldValue(final String aValue, final MStringImpl aMField) {

        String value = aValue;
        // "" passes unparsed for every field, including ones that do not allow empty.
        if ("".equals(value)) {
            // Do nothing - a 0 length string is explicitly allowed
        } else if (aMField.allowsEmpty() && theEmptyFieldValue.equals(value)) {
            // Do nothing, this field allows the empty field value to
            // signify an empty field.
        } else {
            // Will auto throw a MetadataViolationException if doesn't validate
            value = aMField.parse(value);
        }
        return value;
    }


    /**
     * {@inheritDoc}
     */
    public String get(final String aName)
        throws IllegalArgumentException, MetadataViolationException {

        final Object fieldValue = getField(aName);

        // A null value is an optional field with no value and is returned as null. Only a list is
        // rejected.
        if (!(fieldValue instanceof String) && fieldValue != null) {
            throw new MetadataViolationException("Field " + aName
                + " is defined as a repeating field in the metadata "
                + "and therefore must be accessed with an index");
        }
        return (String) fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public String get(final String aName, final int aIndex)
        throws IllegalArgumentException,
               IndexOutOfBoundsException,
               MetadataViolationException {

        final Object fieldValue = getField(aName);

        if (fieldValue instanceof List) {
            // An index outside the occurrences throws IndexOutOfBoundsException from the list.
            return ((List<String>) fieldValue).get(aIndex);
        } else {
            // Index 0 of a single field returns its value, which may be null. Any other index is a
            // metadata violation, not an index error.
            if (aIndex == 0) {
                return (String) fieldValue;
            } else {
                throw new MetadataViolationException("Field " + aName
                    + " is not defined as a repeating field in the metadata "
                    + "and therefore may not be accessed with an index");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<String> getValues(final String aName)
        throws IllegalArgumentException, MetadataViolationException {

        final Object fieldValue = getField(aName);
        if (fieldValue == null) {
            // Repeating fields come back as a mutable copy and other fields as immutable lists, so
            // callers can never change stored values.
            return Collections.EMPTY_LIST;
        } else if (fieldValue instanceof List) {
            return new ArrayList<String>((List<String>) fieldValue);
        } else {
            return Collections.singletonList((String) fieldValue);
        }
    }

    private Object getField(final String aName) {

        if (aName == null) {
            throw new IllegalArgumentException("Null name");
        }

        final Object fieldValue = this.theFields.get(aName);
        // The containsKey check tells a name unknown to the metadata apart from a known field
        // stored as null.
        if (fieldValue == null && !this.theFields.containsKey(aName)) {
            throw new MetadataViolationException("No field named " + aName
                + " is defined in the metadata");
        }
        return fieldValue;
    }
}
