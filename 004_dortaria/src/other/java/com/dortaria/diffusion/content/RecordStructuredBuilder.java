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

/**
 * Implementation of StructuredBuilder.
 *
 */
final class RecordStructuredBuilder implements Record.StructuredBuilder {

    /**
     * The metadata that governs the builder.
     */
    private final MRecord theMetadata;

    /**
     * A value supplied for a field that allows empty which equals this value
     * is stored as is rather than being parsed by the field metadata.
     */
    private String theEmptyFieldValue;

    /**
     * True if this builder is being used to build a delta record, false if
     * being used to build a Record.
     */
    private final boolean isDeltaBuilder;

    /**
     * A map of the field names to field values. If the field is a single field
     * then there is one entry in this map. If the field is a repeating field
     * then the list of values is stored. Initial values are empty strings if
     * this builder is being used to build a delta record, otherwise are the
     * default value defined in the metadata.
     */
    private final Map<String, Object> theFields;

    /**
     * Constructor. Initialises a new instance of this class to govern a
     * Record.
     *
     * @param metadata
     *            The static metadata which governs the schema.
     * @throws IllegalArgumentException
     *            If the metadata is null.
     */
    RecordStructuredBuilder(final MRecord metadata)
        throws IllegalArgumentException {

        this(metadata, false);
    }

    /**
     * Constructor. Initialises a new instance of this class to govern a
     * delta record or Record.
     *
     * @param metadata
     *            The static metadata which governs the schema.
     * @param delta
     *            True if this builder is being used to build a delta record
     *            (false if being used to build a {@link RecordImpl})
     * @throws IllegalArgumentException
     *            If the metadata is null.
     */
    RecordStructuredBuilder(
        final MRecord metadata,
        final boolean delta) throws IllegalArgumentException {

        this.theEmptyFieldValue = "";
        // Insertion order follows the metadata's child order, and build relies on it to emit
        // values in schema order.
        this.theFields = new LinkedHashMap<String, Object>();

        if (metadata == null) {
            throw new IllegalArgumentException("Null record metadata");
        }
        this.theMetadata = metadata;
        this.isDeltaBuilder = delta;
        // Every metadata field gets an entry here, which later lookups and casts rely on.
        initialiseToDefaults();
    }

    /**
     * {@inheritDoc}
     */
    public StructuredBuilder set(final String name, final Object... values)
        throws IllegalArgumentException, MetadataViolationException {

        return set(name, Arrays.asList(values));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public StructuredBuilder set(
        final String name,
        final Collection<?> values)
        throws IllegalArgumentException, MetadataViolationException {

        final MStringImpl metadata = getFieldMetadata(name);
        if (metadata.getMultiplicity().isRepeating()) {
            // set on a repeating field replaces all its occurrences and must meet the minimum
            // count.
            setRepeatingFieldValue(metadata, null, values);
        } else {
            setSingleFieldValue(metadata, values);
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public StructuredBuilder add(
        final String name, final Object... values)
        throws IllegalArgumentException, MetadataViolationException {

        return add(name, Arrays.asList(values));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public StructuredBuilder add(
        final String name,
        final Collection<?> values)
        throws IllegalArgumentException, MetadataViolationException {

        final MStringImpl metadata = getFieldMetadata(name);

        if (metadata.getMultiplicity().isRepeating()) {
            // add appends to the current occurrences, which already number at least the minimum,
            // so only the maximum is checked.
            setRepeatingFieldValue(
                metadata,
                (List<String>) this.theFields.get(name),
                values);
        } else {
            // For a single field, add behaves exactly like set.
            setSingleFieldValue(metadata, values);
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public StructuredBuilder set(
        final String name,
        final int aIndex,
        final Object aValue)
        throws IllegalArgumentException,
            IndexOutOfBoundsException,
            MetadataViolationException {

        final MStringImpl metadata = getFieldMetadata(name);
        if (!metadata.getMultiplicity().isRepeating()) {
            throw new MetadataViolationException("Field " + name + " is not "
                + "a repeating field");
        }

        final String newValue;
        // The empty field value is stored as is only for fields that allow empty. Any other value
        // must parse.
        if (metadata.allowsEmpty() && this.theEmptyFieldValue.equals(aValue)) {
            newValue = this.theEmptyFieldValue;
        } else {
            newValue = metadata.parse(aValue);
        }

        final List<String> currentValues = (List<String>) this.theFields
            .get(name);
        // This replaces a value and never grows the list. An index outside the current occurrences
        // throws IndexOutOfBoundsException.
        currentValues.set(aIndex, newValue);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    public StructuredBuilder reset() {
        initialiseToDefaults();
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public StructuredBuilder emptyFieldValue(final String value)
        throws IllegalArgumentException {

        if (value == null) {
            throw new IllegalArgumentException("Null value");
        }
        this.theEmptyFieldValue = value;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public Record build() {
        final List<String> values = new ArrayList<String>();
        // Values follow metadata order. Repeating fields are flattened in place, and null entries
        // (unset optional fields) add nothing. Example: a, [x, y], null, b gives [a, x, y, b].
        for (final Object entry : this.theFields.values()) {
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

    private void initialiseToDefaults() {
        // Every child node is cast to MString, so the metadata must hold only string fields.
        for (final MNode fieldNode : this.theMetadata.childNodes()) {
            final MString mField = (MString) fieldNode;
            final String fieldName = mField.getName();
            final MNode.Multiplicity multiplicity = mField.getMultiplicity();

            if (multiplicity.isRepeating()) {
                // Repeating fields start with their minimum number of occurrences.
                this.theFields.put(fieldName, initialValues(mField));
            } else if (multiplicity.isVariable()) {
                // Optional single fields start unset (null) and are left out by build.
                this.theFields.put(fieldName, null);
            } else {
                // A delta builder starts every field as "" instead of the metadata default.
                this.theFields.put(fieldName, this.isDeltaBuilder
                    ? ""
                    : mField.getDefaultValue());
            }
        }
    }

    private List<String> initialValues(final MString metadata) {
        final MNode.Multiplicity multiplicity = metadata.getMultiplicity();
        // Example: minimum 2 with default "0" gives ["0", "0"]. Minimum 0 gives an empty list.
        final int listSize = multiplicity.minimum();

        final String defaultValue;
        if (this.isDeltaBuilder) {
            defaultValue = "";
        } else {
            defaultValue = metadata.getDefaultValue();
        }

        final List<String> list = new ArrayList<String>(listSize);
        for (int i = 0; i < listSize; i++) {
            list.add(defaultValue);
        }
        return list;
    }

    private MStringImpl getFieldMetadata(final String name)
        throws IllegalArgumentException, MetadataViolationException {

        if (name == null) {
            throw new IllegalArgumentException("Null field name");
        }

        final MStringImpl metadata = (MStringImpl) this.theMetadata.getField(
            name);
        if (metadata == null) {
            throw new MetadataViolationException("Field " + name + " not "
                + "known");
        }
        return metadata;
    }

    private void setRepeatingFieldValue(
        final MStringImpl metadata,
        final List<String> baseValues,
        final Collection<?> values) throws MetadataViolationException {

        final MNode.Multiplicity multiplicity = metadata.getMultiplicity();

        // An empty set restores the field's initial occurrences. An empty add leaves the field
        // unchanged.
        if ((values == null) || (values.size() == 0)) {
            // If this is a result of an add and there was no base value then
            // this is the same as a set so initialise ...
            if (baseValues == null) {
                this.theFields.put(metadata.getName(),
                    initialValues(metadata));
            }

            // ... otherwise there is nothing to do.
            return;
        }

        // Copy: The base field value plus the additional values (for add) or
        // just the additional values (for set)
        final List<String> list;

        if (baseValues != null) {
            // add

            list = new ArrayList<String>(baseValues);
            list.addAll(populateList(metadata, values));

        } else {
            // set

            list = populateList(metadata, values);
            if (list.size() < multiplicity.minimum()) {
                throw new MetadataViolationException("Minimum of "
                    + multiplicity.minimum() + " values required for "
                    + metadata.getName());
            }
        }

        // Nothing is stored until every value has parsed and the counts are checked, so a failed
        // set or add leaves the field as it was.
        if (multiplicity.hasMaximum() && list.size() > multiplicity.maximum()) {
            throw new MetadataViolationException("Maximum of "
                + multiplicity.maximum() + " values allowed for "
                + metadata.getName());
        }
        this.theFields.put(metadata.getName(), list);
    }

    private void setSingleFieldValue(final MStringImpl metadata,
                                     final Collection<?> values)
        throws MetadataViolationException {

        final String newValue;

        if (values == null || values.size() == 0) {
            // With no value, an optional single field becomes unset. For any other field, the
            // metadata's parse of null decides what is stored.
            if (metadata.getMultiplicity().isSingleOptional()) {
                newValue = null;
            } else {
                newValue = metadata.parse(null);
            }
        } else {
            // A single field takes at most one value.
            if (values.size() != 1) {
                throw new MetadataViolationException("Too many values for "
                    + "single field " + metadata.getName());
            }
            final Object value = values.iterator().next();

            if (metadata.allowsEmpty()
                && theEmptyFieldValue.equals(value)) {
                newValue = this.theEmptyFieldValue;
            } else {
                newValue = metadata.parse(value);
            }
        }

        this.theFields.put(metadata.getName(), newValue);
    }

    private List<String> populateList(
        final MStringImpl metadata,
        final Collection<?> values
        ) throws MetadataViolationException {

        // Each value is either the empty field value, kept as is, or the parsed result. Parse
        // failures propagate unchanged.
        final List<String> list = new ArrayList<String>(values.size());

        for (final Object obj : values) {
            final String value;
            if (metadata.allowsEmpty()
                && theEmptyFieldValue.equals(obj)) {
                value = this.theEmptyFieldValue;
            } else {
                value = metadata.parse(obj);
            }
            list.add(value);
        }

        return list;
    }
}
