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
import java.util.Objects;

/**
 * Reads and validates a sequence of String values as Record data
 */
final class RecordStructuredReader implements Record.StructuredReader {

  /**
   * Map of fieldNames to either a single String value or a List of strings for a
   * repeating field.
   */
  private final Map<String, Object> theFields = new HashMap<String, Object>();
  
  /**
   * Value to use for an empty field
   */
  private final String theEmptyFieldValue;
  
  /**
   * Constructor
   * 
   * @param record the record to read
   * @param metadata the metadata
   */
  RecordStructuredReader(RecordImpl record, MRecord metadata) throws MetadataViolationException {
    this(record, metadata, "");
  }
  
  /**
   * Constructor
   * 
   * @param record the record to read
   * @param metadata the metadata
   * @param emptyFieldValue the empty field value
   */
  RecordStructuredReader(RecordImpl record, MRecord metadata, String emptyFieldValue) throws MetadataViolationException {
    theEmptyFieldValue = Objects.requireNonNull(emptyFieldValue, "emptyFieldValue is null");
    initialiseToFields(
        Objects.requireNonNull(metadata, "metadata is null"),
        Objects.requireNonNull(record, "record is null").fields());
  }
  
  /**
   * Initialises a mapping of fields to values using the metadata
   * 
   * @param metadata the metadata for the record as a sequence of string fields
   * @param theFields list of fields
   * @throws MetadataViolationException if not compatible
   */
  private void initialiseToFields(MRecord metadata, List<String> theFields) throws MetadataViolationException {
    // Process the record and metadata until either the metadata or values array is exhausted.
    int fieldIndex = 0;
    // Values are consumed left to right across the metadata fields in order.
    int fieldCount = theFields.size();
    int numberRequired = 0;

    // Walk through the list of fields
    for (MNode fieldNode : metadata.childNodes()) {
      MStringImpl mField = (MStringImpl)fieldNode;
      String fieldName = mField.getName();

      // Calculate minimum for this field and check whether remaining fields are sufficient.
      MNode.Multiplicity multiplicity = mField.getMultiplicity();
      // This is the running total of minimums for all fields so far, compared with the whole
      // record. Example: minimums 1 and 2 need 3 values by the second field, so a 2-value record
      // fails there.
      numberRequired += multiplicity.minimum();
      if (fieldCount < numberRequired) {
        throw new MetadataViolationException("Fields in record exhausted processing " + fieldName + " as " + fieldCount + " fields received when metadata requires " + numberRequired);
      }

      if (multiplicity.isRepeating()) {
        fieldIndex = processRepeatingField(mField, multiplicity, fieldIndex, theFields);
      }
      else {
        // A fixed field always consumes one value. An optional single field consumes one only
        // while values remain.
        if (multiplicity.isFixed() || fieldIndex < fieldCount) {
          try {
            String value = theFields.get(fieldIndex);
            value = processFieldValue(value, mField);
            this.theFields.put(fieldName, value);
            ++fieldIndex;
          }
          catch (MetadataViolationException ex) {
            throw new MetadataViolationException("Unable to parse field " + fieldName + " at index " + fieldIndex + " in Record :"
                + ex.getMessage());
          }
          catch (IndexOutOfBoundsException ex) {
            throw new MetadataViolationException("Mandatory field " + fieldName + " at index " + fieldIndex + " not found in Record");
          }
        }
        else {
          // optional field with no value
          this.theFields.put(fieldName, null);
          // The index advances even when no value is consumed. Later optional fields therefore
          // also find the list exhausted.
          ++fieldIndex;
        }
      }
    }

    // Any values left after the last metadata field are rejected.
    if (fieldCount > fieldIndex) {
      // excess fields in record
      throw new MetadataViolationException(fieldCount + " fields in Record when metadata allows only " + fieldIndex);
    }
  }
  
  /**
   * Process values for a repeating field
   * 
   * @param mField metadata for field
   * @param multiplicity multiplicity of field
   * @param fieldIndex current index
   * @param theFields values
   * @return new index
   * @throws MetadataViolationException if not compatible with metadata
   */
  private int processRepeatingField(MStringImpl mField, MNode.Multiplicity multiplicity, int fieldIndex, List<String> theFields) throws MetadataViolationException {
    String fieldName = mField.getName();
    List<String> pivotFieldValues = new ArrayList<String>();
    int i = 0;
    // The mandatory occurrences are read first. Running out of values becomes a
    // MetadataViolationException instead of an IndexOutOfBoundsException.
    while (i < multiplicity.minimum()) {
      try {
        String value = theFields.get(fieldIndex);
        value = processFieldValue(value, mField);
        pivotFieldValues.add(value);
        i++;
        fieldIndex++;
      }
      catch (MetadataViolationException ex) {
        throw new MetadataViolationException("Unable to parse field " + fieldName + "(" + pivotFieldValues.size() + ")");
      }
      catch (IndexOutOfBoundsException ex) {
        throw new MetadataViolationException("Mandatory occurrence " + fieldName + "(" + i + ") not found in Record");
      }
    }
    // Process the variable (optional) fields if this is a variable field and there are enough values left.
    if (multiplicity.isVariable()) {
      // A variable repeating field takes every remaining value in the record, leaving none for any
      // field after it.
      while (fieldIndex < theFields.size() ) {
        try {
          String value = theFields.get(fieldIndex);
          value = processFieldValue(value, mField);
          pivotFieldValues.add(value);
          fieldIndex++;
        }
        catch (MetadataViolationException ex) {
          throw new MetadataViolationException("Unable to parse field " + fieldName + "(" + pivotFieldValues.size() + ")");
        }
        // The maximum is checked after each value is added. One value too many fails, even if it
        // parsed.
        if ((multiplicity.hasMaximum() && (pivotFieldValues.size() > multiplicity.maximum()))) {
          throw new MetadataViolationException("Too many entries supplied for final variable field " + fieldName
              + " - maximum of " + multiplicity.maximum() + " permitted");
        }
      }
    }
    this.theFields.put(fieldName, pivotFieldValues);
    return fieldIndex;
  }
  
  /**
   * Process a field value in the context of metadata.
   * <p>
   * Validation/parsing of the field value consists of several steps:
   * <ul>
   * <li>If the value is the empty string the we just return it. It is not/possibly cannot be checked any other way.
   * <li>If the metadata field allows empty values and the value equals the empty field value return it
   * <li>Use the metadata to parse the value. The field metadata type will determine the validation performed.
   * </ul>
   * 
   * @param value the value to check/parse
   * @param metadata the metadata. Must be MString or sub class
   * @return the value was not found to be invalid
   * @throws MetadataViolationException if a metadata violation occurs
   */
  private String processFieldValue(String value, MStringImpl metadata) {

    // empty string values pass.
    if ("".equals(value)) {
      // don't bother with any other tests on empty strings.
      return value; 
    }
    // check against metadata for emptyFieldValue
    if (metadata.allowsEmpty() && theEmptyFieldValue.equals(value)) {
      // if this 'empty' value matches the emptyFieldValue then return it and don't do any further validation
      return value;
    }
    // Do metadata parse/validation
    return metadata.parse(value);
  }
  
  @Override
  public String get(String name) throws IllegalArgumentException, MetadataViolationException {
    Object fieldValue = getField(name);
    // A null result means an optional field that is absent. Repeating fields must be read by
    // index.
    if (fieldValue instanceof String || fieldValue == null) { 
      return (String)fieldValue;
    }
    throw new MetadataViolationException("Field " + name + " is defined as a repeating field in the metadata and therefore must be accessed with an index");
  }

  @Override
  public String get(String name, int index) throws MetadataViolationException {
    Object fieldValue = getField(name);
    if (fieldValue instanceof List) {
      // An index outside the list throws IndexOutOfBoundsException.
      return ((List<String>)fieldValue).get(index);
    }
    // A single field can also be read at index 0, which returns null when the field is absent.
    if (index == 0) {
      return (String)fieldValue;
    }
    throw new MetadataViolationException("Field " + name + " is not defined as a repeating field in the metadata and therefore may not be accessed with an index");
  }

  @Override
  public List<String> getValues(String name) throws MetadataViolationException {
    Object fieldValue = getField(name);
    if (fieldValue == null) {
      return Collections.emptyList();
    }
    if (fieldValue instanceof List) {
      // A copy is returned so callers cannot alter the reader's values.
      return new ArrayList<String>(((List<String>)fieldValue));
    }
    return Collections.singletonList((String)fieldValue);
  }

  /**
   * Return the field value.
   * 
   * @param name the name of the field
   * @throws MetadataViolationException if field unknown
   */
  private Object getField(String name) {
    Object fieldValue = theFields.get(Objects.requireNonNull(name, "name is null"));
    // A null value for a known key means an absent optional field. Only a missing key means an
    // unknown name.
    if (fieldValue == null && !theFields.containsKey(name)) {
      throw new MetadataViolationException("No field named " + name + " is defined in the metadata");
    }
    return fieldValue;
  }
}
