package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MString;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.record.MStringImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java8.util.Objects;

/**
 * Implementation of {@link Record.StructuredBuilder}
 */
final class RecordStructuredBuilder implements Record.StructuredBuilder {
    private static final String EMPTY_STRING = "";

    /**
     * Field metadata; every child node is cast to MString here and to MStringImpl when a field is
     * looked up.
     */
    private final MRecord theMetadata;
    private String theEmptyFieldValue = EMPTY_STRING;
    private final boolean isDeltaBuilder;

    /**
     * Each value is a String, a List<String> for repeating fields, or null for an unset optional
     * field. Insertion order follows the metadata field order, and build() depends on that order.
     */
    private final Map<String, Object> theFields = new LinkedHashMap<>();

    RecordStructuredBuilder(MRecord metadata) {
        this(metadata, false);
    }

    /**
     * A delta builder presets fixed fields and minimum repeating entries to empty strings instead
     * of metadata defaults.
     */
    RecordStructuredBuilder(MRecord metadata, boolean delta) throws IllegalArgumentException {
        theMetadata = Objects.requireNonNull(metadata, "metadata is null");
        isDeltaBuilder = delta;
        initialiseToDefaults();
    }

    @Override
    public Record.StructuredBuilder set(String name, Object... values)
        throws IllegalArgumentException, MetadataViolationException {
        return set(name, Arrays.asList(values));
    }

    @Override
    public Record.StructuredBuilder set(String name, Collection<?> values)
        throws MetadataViolationException {
        final MStringImpl metadata = getFieldMetadata(name);

        // Passing a null base list makes set() replace the whole repeating list rather than append
        // to it.
        if (metadata.getMultiplicity().isRepeating()) {
            setRepeatingFieldValue(metadata, null, values);
        } else {
            setSingleFieldValue(metadata, values);
        }

        return this;
    }

    @Override
    public Record.StructuredBuilder add(String name, Object... values)
        throws IllegalArgumentException, MetadataViolationException {
        return add(name, Arrays.asList(values));
    }

    @SuppressWarnings("unchecked") // "Cast" to List for repeating fields
    @Override
    public Record.StructuredBuilder add(String name, Collection<?> values)
        throws MetadataViolationException {
        final MStringImpl metadata = getFieldMetadata(name);

        if (metadata.getMultiplicity().isRepeating()) {
            // Passing the current list makes add() append. For a single field, add() behaves
            // exactly like set().
            setRepeatingFieldValue(metadata, (List<String>) theFields.get(name), values);
        } else {
            setSingleFieldValue(metadata, values);
        }

        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Record.StructuredBuilder set(String name, int index, Object value)
        throws IndexOutOfBoundsException, MetadataViolationException {
        final MStringImpl metadata = getFieldMetadata(name);
        if (!metadata.getMultiplicity().isRepeating()) {
            throw new MetadataViolationException("Field " + name + " is not a repeating field");
        }

        final String newValue;
        // The empty field marker bypasses parsing, but only for fields whose metadata allows empty
        // values.
        if (metadata.allowsEmpty() && theEmptyFieldValue.equals(value)) {
            // Special case for explicitly set empty fields
            newValue = theEmptyFieldValue;
        } else {
            newValue = metadata.parse(value);
        }

        final List<String> currentValues = (List<String>) theFields.get(name);
        // The index must already exist. This cannot grow the list, so use add() to extend it.
        currentValues.set(index, newValue); // let it throw IOOBE

        return this;
    }

    @Override
    public Record.StructuredBuilder reset() {
        // Re-putting existing keys keeps the LinkedHashMap order. The empty field value set by
        // emptyFieldValue() is not reset.
        initialiseToDefaults();
        return this;
    }


    @Override
    public Record.StructuredBuilder emptyFieldValue(String value) throws IllegalArgumentException {
        theEmptyFieldValue = Objects.requireNonNull(value, "value is null");
        return this;
    }

    @SuppressWarnings("unchecked") // Cast to entryValue to String or List<String>
    @Override
    public Record build() {
        final List<String> values = new ArrayList<>();
        // Null entries contribute no field. For example, a=x, b=[y,z] and an unset optional c give
        // the record [x, y, z].
        for (Object entry : theFields.values()) {
            if (entry != null) {
                if (entry instanceof String) {
                    values.add((String) entry);
                } else {
                    values.addAll((List<String>) entry);
                }
            }
        }
        return new RecordImpl(values);
    }

    // Set record initial values - minimum number of defaults for repeating fields, null for variable fields
    // and defaults for all others (empty strings for a delta builder)
    private void initialiseToDefaults() {
        for (MNode fieldNode : theMetadata.childNodes()) {
            final MString mField = (MString) fieldNode;
            final String fieldName = mField.getName();
            final MNode.Multiplicity multiplicity = mField.getMultiplicity();
            if (multiplicity.isRepeating()) {
                theFields.put(fieldName, initialValues(mField));
            } else if (multiplicity.isVariable()) {
                // Optional single fields start unset, so build() omits them until a value is
                // given.
                theFields.put(fieldName, null);
            } else {
                theFields.put(fieldName, (isDeltaBuilder) ? EMPTY_STRING : mField.getDefaultValue());
            }
        }
    }

    /**
     * Get minimum multiplicity default values for a field. Presets repeating fields with empty strings for
     * a delta builder
     *
     * @param metadata the field metadata
     * @return a list containing the defaults
     */
    private List<String> initialValues(MString metadata) {
        final MNode.Multiplicity multiplicity = metadata.getMultiplicity();
        // The list size is the minimum multiplicity. A 2..5 field starts with two copies of the
        // default.
        final int listSize = multiplicity.minimum();
        final String defaultValue = isDeltaBuilder ? EMPTY_STRING : metadata.getDefaultValue();
        final List<String> list = new ArrayList<>(listSize);

        for (int i = 0; i < listSize; i++) {
            list.add(defaultValue);
        }
        return list;
    }

    private MStringImpl getFieldMetadata(String name) throws MetadataViolationException {
        final MStringImpl metadata = (MStringImpl) theMetadata.getField(Objects.requireNonNull(name, "name is null"));
        if (metadata == null) {
            throw new MetadataViolationException("Field " + name + " not known");
        }
        return metadata;
    }

    /**
     * If baseValues is null then all current values should be replaced, unless there are no new values in which
     * case populate the list with the minimum number of initial values
     * <p>
     * If a list is not null then add to it
     *
     * @param metadata   the field metadata
     * @param baseValues the base values (may be null)
     * @param newValues  the new values to add to the base (and the list)
     * @throws MetadataViolationException if metadata violated
     */
    private void setRepeatingFieldValue(MStringImpl metadata, List<String> baseValues, Collection<?> newValues)
        throws MetadataViolationException {
        final MNode.Multiplicity multiplicity = metadata.getMultiplicity();
        // With no new values, add() leaves the list unchanged, while set() resets it to the
        // minimum initial values.
        if (newValues == null || newValues.isEmpty()) {
            if (baseValues == null) {
                theFields.put(metadata.getName(), initialValues(metadata));
            }
            return;
        }

        final List<String> list;
        if (baseValues != null) {
            // Copy and populate both for appending to list allowing delta changes and just so old list isn't modified
            // and users can safely call builder.build() creating Record instances with updates while reusing the
            // builder. Isn't cheap but is safe.
            list = new ArrayList<>(baseValues);

            list.addAll(populateList(metadata, newValues));
        } else {
            list = populateList(metadata, newValues);
            // The minimum is checked only on replacement, because appending never shrinks a list
            // that started at the minimum.
            if (list.size() < multiplicity.minimum()) {
                throw new MetadataViolationException(
                    "Minimum of " + multiplicity.minimum() + " values required for " + metadata.getName());
            }
        }

        // The checks run before the put, so a failing call leaves the field as it was. With a
        // maximum of 3, adding 2 values to 2 throws.
        if (multiplicity.hasMaximum() && list.size() > multiplicity.maximum()) {
            throw new MetadataViolationException(
                "Maximum of " + multiplicity.maximum() + " values allowed for " + metadata.getName());
        }

        theFields.put(metadata.getName(), list);
    }

    /**
     * The new value must be a Collection holding a single value for a single field. A null or empty Collection
     * sets an optional field to null and otherwise parses null.
     *
     * @param metadata field metadata
     * @param value    the new field value
     * @throws MetadataViolationException if metadata violated
     */
    private void setSingleFieldValue(MStringImpl metadata, Collection<?> value) throws MetadataViolationException {
        final String newValue;
        if (value != null && !value.isEmpty()) {
            if (value.size() != 1) {
                throw new MetadataViolationException("Too many values for single field " + metadata.getName());
            }
            final Object singleValue = value.iterator().next();

            if (metadata.allowsEmpty() && theEmptyFieldValue.equals(singleValue)) {
                // Special case for explicitly set empty fields
                newValue = theEmptyFieldValue;
            } else {
                newValue = metadata.parse(singleValue);
            }
        } else {
            // An optional field becomes null and is left out of the built record. A mandatory
            // field takes whatever parse(null) yields.
            if (metadata.getMultiplicity().isSingleOptional()) {
                newValue = null;
            } else {
                // Not optional (multiplicity 1) so metadata.parse(null) but multiplicity 0..1 then null
                newValue = metadata.parse(null);
            }
        }
        theFields.put(metadata.getName(), newValue);
    }

    private List<String> populateList(MStringImpl metadata, Collection<?> newValues)
        throws MetadataViolationException {
        final List<String> list = new ArrayList<>(newValues.size());
        for (Object obj : newValues) {
            final String value;
            // If any value fails to parse, the exception propagates before the field is updated.
            if (metadata.allowsEmpty() && theEmptyFieldValue.equals(obj)) {
                // Special case for explicitly set empty fields
                value = theEmptyFieldValue;
            } else {
                value = metadata.parse(obj);
            }
            list.add(value);
        }
        return list;
    }
}
