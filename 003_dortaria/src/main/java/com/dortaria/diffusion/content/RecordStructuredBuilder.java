/*
 * Builds a Record whose values are checked against record metadata. Values live in a LinkedHashMap
 * keyed by field name, filled in metadata order at construction and by reset; later puts on the
 * same keys keep that order, so build flattens them into a field list in the metadata's sequence.
 * Each entry is a String for a single field, a List<String> for a repeating field, or null for a
 * single field with no value. set replaces a field's value, add appends for repeating fields and
 * replaces otherwise, and every value goes through the field metadata's parse before it is stored.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.Record.StructuredBuilder;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MNode.Multiplicity;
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
 * Record structured builder implementation
 */
public final class RecordStructuredBuilder implements StructuredBuilder {

  /**
   * Metadata validating record
   */
  private final MRecord theMetadata;

  /**
   * Record fields
   */
  private final Map<String, Object> theFields = new LinkedHashMap<String, Object>();

  /**
   * Constructor
   * 
   * @param aMetadata
   *          the metadata for the record
   * @throws IllegalArgumentException
   *           if the metadata is null
   */
  public RecordStructuredBuilder(MRecord aMetadata) throws IllegalArgumentException {
    if (aMetadata == null) {
      throw new IllegalArgumentException("Null record metadata");
    } else {
      theMetadata = aMetadata;
    }
    // Every metadata field gets an entry here, so the list casts in add and the indexed set find a
    // list for each repeating field.
    initialiseToDefaults();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dortaria.diffusion.client.content.Record.StructuredBuilder#set(java.lang.String,
   * java.lang.Object[])
   */
  @Override
  public StructuredBuilder set(String aFieldName, Object... aValue)
      throws IllegalArgumentException, MetadataViolationException {
    return set(aFieldName, Arrays.asList(aValue));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dortaria.diffusion.client.content.Record.StructuredBuilder#set(java.lang.String, java.util.Collection)
   */
  @Override
  public StructuredBuilder set(String aFieldName, Collection<?> aValue) throws IllegalArgumentException,
      MetadataViolationException {
    MStringImpl theFieldMetadata = getFieldMetadata(aFieldName);

    if (theFieldMetadata.getMultiplicity().isRepeating()) {
      // A null append list tells setRepeatingFieldValue to replace the current values.
      setRepeatingFieldValue(theFieldMetadata, null, aValue);
    } else {
      setSingleFieldValue(theFieldMetadata, aValue);
    }

    return this;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.dortaria.diffusion.client.content.Record.StructuredBuilder#add(java.lang.String, java.lang.Object[])
   */
  @Override
  public StructuredBuilder add(String aFieldName, Object... aValue) throws IllegalArgumentException,
      MetadataViolationException {
    return add(aFieldName, Arrays.asList(aValue));
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.dortaria.diffusion.client.content.Record.StructuredBuilder#add(java.lang.String, java.util.Collection)
   */
  @Override
  public StructuredBuilder add(String aFieldName, Collection<?> aValue) throws IllegalArgumentException,
      MetadataViolationException {
    MStringImpl theFieldMetadata = getFieldMetadata(aFieldName);

    if (theFieldMetadata.getMultiplicity().isRepeating()) {
      // Passing the current list makes the new values append; for a single field add does the same
      // as set.
      setRepeatingFieldValue(theFieldMetadata, (List<String>) theFields.get(aFieldName), aValue);
    } else {
      setSingleFieldValue(theFieldMetadata, aValue);
    }

    return this;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.dortaria.diffusion.client.content.Record.StructuredBuilder#set(java.lang.String, int,
   * java.lang.Object)
   */
  @Override
  public StructuredBuilder set(String aFieldName, int aFieldIndex, Object aValue) throws IllegalArgumentException,
      IndexOutOfBoundsException, MetadataViolationException {

    MStringImpl theFieldMetadata = getFieldMetadata(aFieldName);

    if (!theFieldMetadata.getMultiplicity().isRepeating()) {
      throw new MetadataViolationException("Field " + aFieldName + " is not a repeating field");
    }

    String theNewValue = theFieldMetadata.parse(aValue);
    List<String> theCurrentValues = (List<String>) theFields.get(aFieldName);

    // Changes the builder's own list in place; an index at or beyond its size throws
    // IndexOutOfBoundsException from List.set, so this never grows the list.
    theCurrentValues.set(aFieldIndex, theNewValue);

    return this;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dortaria.diffusion.client.content.Record.StructuredBuilder#reset()
   */
  @Override
  public Record.StructuredBuilder reset() {
    initialiseToDefaults();
    return this;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dortaria.diffusion.client.content.Record.StructuredBuilder#build()
   */
  @Override
  public Record build() {
    List<String> theValues = new ArrayList<String>();

    // Example: A single "a", B optional with no value, C repeating ["c1","c2"] gives the record
    // ["a","c1","c2"]; B contributes nothing.
    for (Object theValue : theFields.values()) {
      if (theValue != null) {
        if (theValue instanceof String) {
          theValues.add((String) theValue);
        } else {
          theValues.addAll((List<String>) theValue);
        }
      } // else it is null and no field item is required - i.e. nothing added to the list
    }
    // theValues is new on every build, so later builder changes do not reach records already
    // built.
    return new RecordImpl(theValues);
  }

  private void initialiseToDefaults() {
    for (MNode field : theMetadata.childNodes()) {
      // This local hides the field of the same name, which is why getFieldMetadata writes
      // this.theMetadata.
      MString theMetadata = (MString) field;
      String theFieldName = theMetadata.getName();
      Multiplicity theMultiplicity = theMetadata.getMultiplicity();
      // A repeating field starts with its minimum number of default values, a variable single
      // field starts as null so build leaves it out, and any other field starts at its default.
      if (theMultiplicity.isRepeating()) {
        theFields.put(theFieldName, initialValues(theMetadata));
      } else if (theMultiplicity.isVariable()) {
        theFields.put(theFieldName, null);
      } else {
        theFields.put(theFieldName, theMetadata.getDefaultValue());
      }
    }
  }

  private List<String> initialValues(MString aMetadata) {
    Multiplicity theMultiplicity = aMetadata.getMultiplicity();
    // Example: minimum 2 with default "0" gives ["0","0"]; minimum 0 gives an empty list.
    int theListSize = theMultiplicity.minimum();
    String theValue = aMetadata.getDefaultValue();
    List<String> theList = new ArrayList<String>(theListSize);
    for (int i = 0; i < theListSize; i++) {
      theList.add(theValue);
    }
    return theList;
  }

  private MStringImpl getFieldMetadata(String aFieldName) throws IllegalArgumentException,
      MetadataViolationException {
    if (aFieldName == null) {
      throw new IllegalArgumentException("Null field name");
    }
    MStringImpl theMetadata = (MStringImpl) this.theMetadata.getField(aFieldName);
    if (theMetadata == null) {
      throw new MetadataViolationException("Field " + aFieldName + " not known");
    }
    return theMetadata;
  }

  private void setRepeatingFieldValue(MStringImpl aFieldMetadata, List<String> aAppendToList, Collection<?> aValue)
      throws MetadataViolationException {
    Multiplicity multiplicity = aFieldMetadata.getMultiplicity();

    // Empty input resets the field to its initial values when replacing, and changes nothing when
    // appending.
    if (aValue == null || aValue.size() == 0) {
      if (aAppendToList == null) {
        theFields.put(aFieldMetadata.getName(), initialValues(aFieldMetadata));
      }
    } else {
      List<String> newVals;
      // Appending builds a copy, so a failed maximum check leaves the stored list as it was.
      // Stored lists already hold at least the minimum, because they start at it and replacements
      // are checked, so an append cannot drop below it.
      if (aAppendToList != null) {
        newVals = new ArrayList<String>(aAppendToList);
        newVals.addAll(populateList(aFieldMetadata, aValue));
      } else {
        newVals = populateList(aFieldMetadata, aValue);
        if (newVals.size() < multiplicity.minimum()) {
          throw new MetadataViolationException("Minimum of " + multiplicity.minimum() + " values required for "
              + aFieldMetadata.getName());
        }
      }
      // Example: maximum 3, current ["x","y"], adding "z" and "w" gives four values and throws;
      // the field stays ["x","y"].
      if (multiplicity.hasMaximum() && newVals.size() > multiplicity.maximum()) {
        throw new MetadataViolationException("Maximum of " + multiplicity.maximum() + " values allowed for "
            + aFieldMetadata.getName());
      }
      theFields.put(aFieldMetadata.getName(), newVals);
    }
  }

  private void setSingleFieldValue(MStringImpl aFieldMetadata, Collection<?> aValue)
      throws MetadataViolationException {
    String theStringValue;

    if (aValue == null || aValue.size() == 0) {
      // An optional single field may be cleared to null, which build omits.
      if (aFieldMetadata.getMultiplicity().isSingleOptional()) {
        theStringValue = null;
      } else {
        // an attempt to parse a null will throw the error
        theStringValue = aFieldMetadata.parse(null);
      }
    } else if (aValue.size() == 1) {
      theStringValue = aFieldMetadata.parse(aValue.iterator().next());
    } else {
      throw new MetadataViolationException("Too many values for single field " + aFieldMetadata.getName());
    }
    theFields.put(aFieldMetadata.getName(), theStringValue);
  }

  private List<String> populateList(MStringImpl aFieldMetadata, Collection<?> aValue) throws MetadataViolationException {
    List<String> theValues = new ArrayList<String>(aValue.size());
    for (Object obj : aValue) {
      theValues.add(aFieldMetadata.parse(obj));
    }
    return theValues;
  }

}
