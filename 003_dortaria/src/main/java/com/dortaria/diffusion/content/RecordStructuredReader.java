/*
 * Splits a record's flat list of field strings into named values according to record metadata,
 * then answers lookups by name. The constructor walks the metadata fields in order with one index
 * into the record's fields, parsing each value with its field metadata and storing a String for a
 * single field or a List<String> for a repeating one. A shortfall, a value that fails to parse or
 * a field left over makes construction throw MetadataViolationException, so a reader is only
 * created for a record that fits the metadata. After construction the map does not change, and the
 * get methods only read it.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MNode.Multiplicity;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.record.MStringImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Record structured reader implementation
 */
public final class RecordStructuredReader implements Record.StructuredReader {
  
  /**
   * Map of fieldnames to values
   */
  private Map<String, Object> theFields = new HashMap<String, Object>();

  /**
   * Constructor
   * @param aRecord the record to read
   * @param aMetadata the metadata to use 
   * @throws IllegalArgumentException if the record or metadata are null
   * @throws MetadataViolationException if there is a metadata problem
   */
  public RecordStructuredReader(
      RecordImpl aRecord, MRecord aMetadata) throws IllegalArgumentException, MetadataViolationException {
    if (aRecord == null) {
      throw new IllegalArgumentException("Null record");
    }
    if (aMetadata == null) {
      throw new IllegalArgumentException("Null record metadata");
    }
    initialiseToFields(aMetadata, aRecord.fields());
  }

  private void initialiseToFields(MRecord aMetadata, List<String> aFields) throws MetadataViolationException {
    int theFieldIndex = 0;
    int theFieldCount = aFields.size();
    // Running total of the minimum occurrences of the fields seen so far. Example: A with minimum
    // 1, then B repeating with minimum 2; a 2-field record passes at A (1 ≤ 2) but fails at B (3 >
    // 2) before B is parsed.
    int theNumberRequired = 0;
    for(MNode field : aMetadata.childNodes()) {
      MStringImpl theMetadata = (MStringImpl)field;
      String theFieldName = theMetadata.getName();
      Multiplicity theMultiplicity = theMetadata.getMultiplicity();
      theNumberRequired += theMultiplicity.minimum();
      if (theFieldCount < theNumberRequired) {
        throw new MetadataViolationException(
            "Fields in record exhausted processing " + theFieldName +
            " as " + theFieldCount + " fields received when metadata requires " + theNumberRequired);
      }
      if (theMultiplicity.isRepeating()) {
        theFieldIndex = processRepeatingField(theMetadata, theMultiplicity, theFieldIndex, aFields);
      } else if (theMultiplicity.isFixed() || theFieldIndex < theFieldCount){
        try {
          theFields.put(theFieldName, theMetadata.parse(aFields.get(theFieldIndex)));
          theFieldIndex++;
        }
        catch (MetadataViolationException ex) {
          throw new MetadataViolationException("Unable to parse field " + theFieldName
              + " at index " + theFieldIndex + " in Record :" + ex.getMessage());
        } catch (IndexOutOfBoundsException ex) {
          // Reached when a fixed field finds the record's fields used up.
          throw new MetadataViolationException("Mandatory field " + theFieldName + " at index " + theFieldIndex + " not found in Record");
        }
      }
    }
    // Any field left after every metadata field has taken its share is rejected.
    if (theFieldCount > theFieldIndex) {
      throw new MetadataViolationException(theFieldCount + " fields in Record when metadata allows only " + theFieldIndex);
    }
  }

  private int processRepeatingField(MStringImpl aFieldMetadata, Multiplicity aMultiplicity, int aFieldIndex, List<String> aFields) throws MetadataViolationException {
    String theFieldName = aFieldMetadata.getName();

    int theNewFieldIndex = aFieldIndex;
    List<String> theList = new ArrayList<String>();
    for(int i = 0; i < aMultiplicity.minimum(); i++) {
      try {
        theList.add(aFieldMetadata.parse(aFields.get(theNewFieldIndex)));
      }
      catch (MetadataViolationException ex) {
        throw new MetadataViolationException("Unable to parse field " + theFieldName + "(" + theList.size() + ")");
      } catch (IndexOutOfBoundsException ex) {
        throw new MetadataViolationException("Mandatory occurrence " + theFieldName + "(" + i + ") not found in Record");
      }
      theNewFieldIndex++;
    }
    // A variable repeating field then takes every remaining field, so metadata fields after it get
    // none. The maximum is checked after each value: with maximum 3, reading stops with an
    // exception once the list reaches four entries.
    if (aMultiplicity.isVariable()) {
      while(theNewFieldIndex < aFields.size()) {
        try {
          theList.add(aFieldMetadata.parse(aFields.get(theNewFieldIndex)));
        }
        catch (MetadataViolationException ex) {
          throw new MetadataViolationException ("Unable to parse field " + theFieldName + "(" + theList.size() + ")");
        }
        theNewFieldIndex++;
        if (aMultiplicity.hasMaximum() && theList.size() > aMultiplicity.maximum()) {
          throw new MetadataViolationException ("Too many entries supplied for final variable field " 
              + theFieldName + " - maximum of " + aMultiplicity.maximum() + " permitted");
        }
      }
    }
    theFields.put(theFieldName, theList);
    // The returned index is where the next metadata field starts reading.
    return theNewFieldIndex;
  }

  /* 
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.Record.StructuredReader#get(java.lang.String)
   */
  @Override
  public String get(String aFieldName) throws IllegalArgumentException, MetadataViolationException {
    Object theValue = getField(aFieldName);
    if (theValue instanceof String) {
      return (String)theValue;
    } else {
      throw new MetadataViolationException("Field " + aFieldName + " is defined as a repeating field in the metadata "
          + "and therefore must be accessed with an index");
    }
  }

  /* 
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.Record.StructuredReader#get(java.lang.String, int)
   */
  @Override
  public String get(String aFieldName, int aIndex) throws IllegalArgumentException, IndexOutOfBoundsException,
      MetadataViolationException {
    Object theValue = getField(aFieldName);
    // A repeating field is indexed as a list, which can throw IndexOutOfBoundsException; a single
    // field answers only index 0.
    if (theValue instanceof List<?>) {
      return ((List<String>)theValue).get(aIndex);
    } else {
      if (aIndex == 0) {
        return (String)theValue;
      } else {
        throw new MetadataViolationException("Field " + aFieldName + " is not defined as a repeating field in the metadata "
            + "and therefore may not be accessed with an index");
      }
    }
  }

  /* 
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.Record.StructuredReader#getValues(java.lang.String)
   */
  @SuppressWarnings("unchecked")
  @Override
  public List<String> getValues(String aFieldName) throws IllegalArgumentException, MetadataViolationException {
    Object theValue = getField(aFieldName);
    if (theValue instanceof String) {
      // A single value is wrapped in a one-element list, and a repeating list is copied, so
      // callers cannot change the reader's map.
      return Collections.singletonList((String)theValue);
    }
    return new ArrayList<String>((List<String>)theValue);
  }

  private Object getField(String aFieldName) {
    if (aFieldName == null) {
      throw new IllegalArgumentException("Null name");
    }
    Object theValue = theFields.get(aFieldName);
    // A missing entry covers both names absent from the metadata and optional fields the record
    // did not supply.
    if (theValue == null) {
      throw new MetadataViolationException("No field named " + aFieldName + " is defined in the metadata");
    }
    return theValue;
  }

}
