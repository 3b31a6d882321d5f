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

import java8.util.Objects;

/**
 * Implements {@link Record.StructuredReader}
 */
final class RecordStructuredReader implements Record.StructuredReader {
    /**
     * Lookup is by name only, so field order is not kept here.
     */
    private final Map<String, Object> theFields = new HashMap<>(); // Map key -> String or List<String>
    private final String theEmptyFieldValue;

    RecordStructuredReader(RecordImpl record, MRecord metadata) throws MetadataViolationException {
        // By default only the empty string is treated as an explicit empty field.
        this(record, metadata, "");
    }

    RecordStructuredReader(RecordImpl record, MRecord metadata, String emptyFieldValue)
        throws MetadataViolationException {
        theEmptyFieldValue = Objects.requireNonNull(emptyFieldValue, "emptyFieldValue is null");
        initialiseToFields(
            Objects.requireNonNull(metadata, "metadata is null"),
            Objects.requireNonNull(record, "record is null").fields());
    }

    /**
     * All datum MUST be accounted for in the record metadata.
     */
    private void initialiseToFields(MRecord metadata, List<String> fields) throws MetadataViolationException {
        // fieldIndex is a cursor into the record fields. numberRequired accumulates the minimums
        // so a short record fails early. With minimums 1, 2, 1 and 3 fields, processing the third
        // field throws because it needs 4.
        int fieldIndex = 0;
        final int fieldCount = fields.size();
        int numberRequired = 0;

        for (MNode fieldNode : metadata.childNodes()) {
            final MStringImpl mField = (MStringImpl) fieldNode;
            final String fieldName = mField.getName();
            final MNode.Multiplicity multiplicity = mField.getMultiplicity();
            numberRequired += multiplicity.minimum();

            if (fieldCount < numberRequired) {
                throw new MetadataViolationException("Fields in record exhausted processing " + fieldName
                    + " as " + fieldCount + " fields received when metadata requires " + numberRequired);
            }

            // Process multiplicity N fields
            if (multiplicity.isRepeating()) {
                fieldIndex = processRepeatingField(mField, multiplicity, fieldIndex, fields);
            }
            // Fixed multiplicity value - still to be provided, empty string or
            // variable multiplicity, but complete
            else if (multiplicity.isFixed() || fieldIndex < fieldCount) {
                try {
                    theFields.put(fieldName, processFieldValue(fields.get(fieldIndex), mField));
                    fieldIndex++;
                } catch (MetadataViolationException ex) {
                    throw new MetadataViolationException(
                        "Unable to parse field " + fieldName + " at index " + fieldIndex + " in Record :" + ex.getMessage());
                } catch (IndexOutOfBoundsException ex) {
                    throw new MetadataViolationException("Mandatory field " + fieldName + " at index " + fieldIndex + " not found in Record");
                }
            }
            // Nothing supplied for variable multiplicity fields (nothing to process!)
            else {
                theFields.put(fieldName, null);
                fieldIndex++;
            }
        }

        // Any field that no metadata field consumed makes the record invalid.
        if (fieldCount > fieldIndex) {
            throw new MetadataViolationException(fieldCount + " fields in Record when metadata allows only " + fieldIndex);
        }
    }

    /**
     * Extract MIN fields for N where N is 0..n/0..1/1..n/1..1, then if multiplicity is variable,
     * extract as many as available
     *
     * @param mField the dataType
     * @param multiplicity the multiplicity
     * @param fieldIndex the current index in the fields being extracted
     * @param fields the fields extracted from the Record
     * @return the index of the next field to process
     */
    private int processRepeatingField(MStringImpl mField, MNode.Multiplicity multiplicity, int fieldIndex, List<String> fields)
        throws MetadataViolationException {

        final String fieldName = mField.getName();
        int newFieldIndex = fieldIndex;
        final List<String> list = new ArrayList<>();

        // Copy N=MIN values from the record
        for (int i = 0; i < multiplicity.minimum(); i++) {
            try {
                list.add(processFieldValue(fields.get(newFieldIndex), mField));
                newFieldIndex++;
            } catch (MetadataViolationException ex) {
                throw new MetadataViolationException("Unable to parse field " + fieldName + "(" + list.size() + ")");
            } catch (IndexOutOfBoundsException ex) {
                throw new MetadataViolationException("Mandatory occurrence " + fieldName + "(" + i + ") not found in Record");
            }
        }

        // Fetch remaining MAX values from the record if fields are variable multiplicity
        if (multiplicity.isVariable()) {
            // A variable repeating field consumes every remaining field, so later metadata fields
            // find none supplied.
            for (; newFieldIndex < fields.size(); newFieldIndex++) {
                try {
                    list.add(processFieldValue(fields.get(newFieldIndex), mField));
                } catch (MetadataViolationException ex) {
                    throw new MetadataViolationException("Unable to parse field " + fieldName + "(" + list.size() + ")");
                }
                // The maximum is checked after each addition, so it throws on the first entry
                // beyond it.
                if (multiplicity.hasMaximum() && list.size() > multiplicity.maximum()) {
                    throw new MetadataViolationException("Too many entries supplied for final variable field " + fieldName
                        + " - maximum of " + multiplicity.maximum() + " permitted");
                }
            }
        }

        theFields.put(fieldName, list);

        return newFieldIndex;
    }

    private String processFieldValue(String value, MStringImpl metadata) {
        // An empty string is accepted without parsing, even if the metadata does not allow empty
        // values.
        if ("".equals(value)) {
            return value;
        }

        // Special case for explicitly set empty fields
        if (metadata.allowsEmpty() && theEmptyFieldValue.equals(value)) {
            return value;
        }

        return metadata.parse(value);
    }

    @Override
    public String get(String name) throws IllegalArgumentException, MetadataViolationException {
        final Object fieldValue = getField(name);
        // A null value is an unset optional field and is returned as null. A List means the field
        // is repeating.
        if (!(fieldValue instanceof String) && fieldValue != null) {
            throw new MetadataViolationException("Field " + name
                + " is defined as a repeating field in the metadata and therefore must be accessed with an index");
        }
        return (String)fieldValue;
    }

    @Override
    public String get(String name, int index) throws MetadataViolationException {
        final Object fieldValue = getField(name);

        // Repeating field (even if only one value has been supplied and the metadata says an index is required but
        // not if an index greater than 0 is supplied)
        if (fieldValue instanceof List) {
            // An index out of range throws IndexOutOfBoundsException, not
            // MetadataViolationException.
            return (String) ((List<?>) fieldValue).get(index); // let OOBE be thrown
        }

        // Single field where index was 0
        if (index == 0) {
            // This may return null for an unset optional field.
            return (String) fieldValue;
        }

        // Single field and index was > 0
        throw new MetadataViolationException("Field " + name +
            " is not defined as a repeating field in the metadata and therefore may not be accessed with an index");
    }

    @SuppressWarnings("unchecked") // Cast from Object to List<String>
    @Override
    public List<String> getValues(String name) throws MetadataViolationException {
        Object fieldValue = getField(name);
        if (fieldValue == null) {
            return Collections.emptyList();
        }
        if (fieldValue instanceof List) {
            // The list is copied so callers cannot alter the reader's state.
            return new ArrayList<String>((List<String>) fieldValue);
        }
        return Collections.singletonList((String)fieldValue);
    }

    private Object getField(String name) {
        final Object fieldValue = theFields.get(Objects.requireNonNull(name, "name is null"));
        // containsKey separates an optional field mapped to null from a name the metadata does not
        // define.
        if (fieldValue == null && !theFields.containsKey(name)) {
            // Unknown vs null mapping
            throw new MetadataViolationException("No field named " + name + " is defined in the metadata");
        }
        return fieldValue;
    }
}
