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
import java.util.Objects;

/**
 * Implementation of record structured builder
 */
final class RecordStructuredBuilder implements Record.StructuredBuilder {

  /**
   * Empty string
   */
  private static final String EMPTY_STRING = "";
  
  /**
   * The metadata
   */
  private final MRecord theMetadata;
  
  /**
   * Value to use for empty fields
   */
  private String theEmptyFieldValue = EMPTY_STRING;
  
  /**
   * True if this builder is delta capable
   */
  private final boolean isDeltaBuilder;
  
  /**
   * Map of fieldNames to either a single String value or a List of strings for a repeating field.
   */
  private final Map<String, Object> theFields = new LinkedHashMap<String, Object>();

  /**
   * Constructor
   * 
   * @param metadata the metadata
   */
  RecordStructuredBuilder(MRecord metadata) {
    this(metadata, false);
  }
  
  /**
   * Constructor
   * 
   * @param metadata the metadata
   * @param delta true if this builder is delta capable
   */
  RecordStructuredBuilder(MRecord metadata, boolean delta) throws IllegalArgumentException {
    theMetadata = Objects.requireNonNull(metadata, "metadata is null");
    isDeltaBuilder = delta;
    // Every metadata field gets an entry before the builder is used. Later casts rely on repeating
    // fields always holding a List.
    initialiseToDefaults();
  }

  @Override
  public Record.StructuredBuilder set(String name, Object... values) throws IllegalArgumentException, MetadataViolationException {
    return set(name, Arrays.asList(values));
  }

  @Override
  public Record.StructuredBuilder set(String name, Collection<?> values) throws MetadataViolationException {
    MStringImpl metadata = getFieldMetadata(name);
    // set passes no base list, so the given values replace the whole field. add passes the current
    // list and appends to it.
    if (metadata.getMultiplicity().isRepeating()) {
      setRepeatingFieldValue(metadata, null, values);
    }
    else {
      setSingleFieldValue(metadata, values);
    }
    return this;
  }

  @Override
  public Record.StructuredBuilder add(String name, Object... values) throws IllegalArgumentException, MetadataViolationException {
    return add(name, Arrays.asList(values));
  }

  @Override
  public Record.StructuredBuilder add(String name, Collection<?> values) throws MetadataViolationException {
    MStringImpl metadata = getFieldMetadata(name);
    if (metadata.getMultiplicity().isRepeating()) {
      setRepeatingFieldValue(metadata, (List<String>)theFields.get(name), values);
    }
    else {
      // Single field, so adding replaces the value
      setSingleFieldValue(metadata, values);
    }
    return this;
  }

  @Override
  public Record.StructuredBuilder set(String name, int index, Object value) throws IndexOutOfBoundsException, MetadataViolationException {
    
    MStringImpl metadata = getFieldMetadata(name);
    if (!metadata.getMultiplicity().isRepeating()) {
      throw new MetadataViolationException("Field " + name + " is not a repeating field");
    }
    String newValue;
    // A value equal to the empty field value is stored unparsed, but only when the field allows
    // empty. Otherwise it must parse like any other value.
    if (metadata.allowsEmpty() && theEmptyFieldValue.equals(value)) {
      newValue = theEmptyFieldValue;
    }
    else {
      newValue = metadata.parse(value);
    }
    List<String> currentValues = (List<String>)theFields.get(name);
    // The list neither grows nor shrinks here, so multiplicity limits cannot be broken. An index
    // outside the current size throws IndexOutOfBoundsException.
    currentValues.set(index, newValue);
    return this;
  }

  @Override
  public Record.StructuredBuilder reset() {
    // Every key is overwritten, so no key is ever lost. The configured empty field value is kept.
    initialiseToDefaults();
    return this;
  }

  @Override
  public Record.StructuredBuilder emptyFieldValue(String value) throws IllegalArgumentException {
    theEmptyFieldValue = Objects.requireNonNull(value, "value is null");
    return this;
  }

  @Override
  public Record build() {
    List<String> values = new ArrayList<String>();
    // Output follows metadata order because theFields is a LinkedHashMap filled in child order.
    // Example: a="x", b=["1","2"], optional c=null gives the values x, 1, 2, with c contributing
    // nothing.
    for (Object entry : theFields.values()) {
      if (entry != null) {
        if (entry instanceof String) {
          values.add((String)entry);
        }
        else {
          values.addAll((List<String>)entry);
        }
      }
    }
    return new RecordImpl(values);
  }
  
  /**
   * Initialise the collection to empty/default/null values as appropriate.
   */
  private void initialiseToDefaults() {
    for (MNode fieldNode : theMetadata.childNodes()) {
      MString mField = (MString)fieldNode;
      String fieldName = mField.getName();
      MNode.Multiplicity multiplicity = mField.getMultiplicity();
      if (multiplicity.isRepeating()) {
        theFields.put(fieldName, initialValues(mField));
      }
      else if (multiplicity.isVariable()) {
        // A non-repeating variable field starts unset as null and is left out of the built record.
        theFields.put(fieldName, null);
      }
      else {
        // A delta builder starts fixed fields as "" instead of the metadata default.
        theFields.put(fieldName, isDeltaBuilder ? EMPTY_STRING : mField.getDefaultValue());
      }
    }
  }
  
  /**
   * Returns a List of initial values for this field.
   * 
   * @param metadata the field metadata
   * @return List of values.
   */
  private List<String> initialValues(MString metadata) {
    MNode.Multiplicity multiplicity = metadata.getMultiplicity();
    // The list starts with exactly the minimum count of defaults. Example: minimum 2 and default
    // "0" gives ["0","0"].
    int listSize = multiplicity.minimum();
    // Set list size and initial values to defaults
    String defaultValue = isDeltaBuilder ? EMPTY_STRING : metadata.getDefaultValue();
    List<String> list = new ArrayList<String>(listSize);
    for (int i = 0; i < listSize; i++) {
      list.add(defaultValue);
    }
    return list;
  }
  
  private MStringImpl getFieldMetadata(String name) throws MetadataViolationException {
    // An unknown name raises MetadataViolationException, and a null name raises
    // NullPointerException.
    MStringImpl metadata = (MStringImpl)theMetadata.getField(Objects.requireNonNull(name, "name is null"));
    if (metadata == null) {
      throw new MetadataViolationException("Field " + name + " not known");
    }
    return metadata;
  }

  /**
   * Check the values, when added to the existing values, to see if they are compliant with the field metadata and add
   * them to the map. If the existing values are null, then follow semantics of just setting the values.
   * 
   * @param metadata the metadata for a field
   * @param baseValues the existing values of this field, may be null.
   * @param values the new values to set
   * @throws MetadataViolationException
   */
  @SuppressWarnings("unchecked")
  private void setRepeatingFieldValue(MStringImpl metadata, List<String> baseValues, Collection<?> values) throws MetadataViolationException {
    
    MNode.Multiplicity multiplicity = metadata.getMultiplicity();
    
    // process new values if set is not empty or null - otherwise reset to initial values if not set already
    if (values != null && !values.isEmpty()) {
      List<String> list;
      // No minimum check is made when appending, since the base list already holds at least the
      // minimum from initialValues.
      if (baseValues != null) {
        // starting with base values - add to the base the incoming new values
        list = new ArrayList<String>(baseValues);
        list.addAll(populateList(metadata, values));
      }
      else {
        // Starting with initial values
        list = populateList(metadata, values);

        // Check for minimum occurrences
        if (list.size() < multiplicity.minimum()) {
          throw new MetadataViolationException("Minimum of " + multiplicity.minimum() + " values required for " + metadata.getName());
        }
      }

      // check for maximum occurrences
      if (multiplicity.hasMaximum() && list.size() > multiplicity.maximum()) {
        throw new MetadataViolationException("Maximum of " + multiplicity.maximum() + " values allowed for " + metadata.getName());
      }

      // If we got to here, all checks have passed so ok to set
      theFields.put(metadata.getName(), list);
    }
    else if (baseValues == null) {
      // Both sets are empty so set to initial values
      theFields.put(metadata.getName(), initialValues(metadata));
    }
  }

  /**
   * Set a single field value
   * 
   * @param metadata the metadata for the field
   * @param values Collection of values
   * @throws MetadataViolationException if fails metadata validation
   */
  private void setSingleFieldValue(MStringImpl metadata, Collection<?> values) throws MetadataViolationException {
    String newValue;
    // Process new values if values set is not empty
    if (values != null && !values.isEmpty()) {
      // A single field accepts at most one value.
      if (values.size() > 1) {
        throw new MetadataViolationException("Too many values for single field " + metadata.getName());
      }
      Object value = values.iterator().next();
      if (metadata.allowsEmpty() && theEmptyFieldValue.equals(value)) {
        newValue = theEmptyFieldValue;
      }
      else {
        newValue = metadata.parse(value);
      }
    }
    else {
      // With no values, an optional single field becomes null and is omitted. For a mandatory
      // field, parse(null) decides the outcome.
      if (metadata.getMultiplicity().isSingleOptional()) {
        newValue = null;
      }
      else {
        newValue = metadata.parse(null);
      }        
    }
    // If we got to here then all checks have passed so add the new value(s)
    theFields.put(metadata.getName(), newValue);
  }
  
  /**
   * Populate a List of values from a set of values for a repeating field.
   * 
   * @param metadata the metadata for the field
   * @param values the new values
   * @return List of values
   * @throws MetadataViolationException if fail record compliance
   */
  private List<String> populateList(MStringImpl metadata, Collection<?> values) throws MetadataViolationException {
    List<String> list = new ArrayList<String>(values.size());
    for (Object obj : values) {
      String value;
      if (metadata.allowsEmpty() && theEmptyFieldValue.equals(obj)) {
        value = theEmptyFieldValue;
      }
      else {
        value = metadata.parse(obj);
      }
      list.add(value);
    }
    return list;
  }
}
