package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.metadata.MRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Implementation of a record
 */
@Immutable
public final class RecordImpl implements Record {
  
 /**
  * Collection of fields
  */
  private final List<String> theFields;
  
  /**
   * Constructor
   * @param aFields the fields making up the record
   */
  public RecordImpl(List<String> aFields) {
    // An unmodifiable view rather than a copy: later changes to the passed list show through,
    // which the record reader relies on.
    theFields = Collections.unmodifiableList(aFields);
  }
  
  /**
   * Constructor
   * @param aFields the fields making up the record
   */
  public RecordImpl(String... aFields) {
    // Called with no arguments, this gives a record with no fields.
    this(Arrays.asList(aFields));
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.dortaria.diffusion.client.content.Record#iterator()
   */
  @Override
  public Iterator<String> iterator() {
    return theFields.iterator();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dortaria.diffusion.client.content.Record#get(int)
   */
  @Override
  public String get(final int aFieldIndex) throws IndexOutOfBoundsException {

    return theFields.get(aFieldIndex);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dortaria.diffusion.client.content.Record#fields()
   */
  @Override
  public List<String> fields() {

    return theFields;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dortaria.diffusion.client.content.Record#size()
   */
  @Override
  public int size() {

    return theFields.size();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.dortaria.diffusion.client.content.Record#newReader(com.dortaria
   * .diffusion.client.content.metadata.MRecord)
   */
  @Override
  public StructuredReader newReader(MRecord aMetadata)
      throws IllegalArgumentException {

    StructuredReader theReader;
    // Building the reader checks the fields against the metadata, so it may also throw
    // MetadataViolationException.
    if (aMetadata != null) {
      theReader = new RecordStructuredReader(this, aMetadata);
    } else {
      throw new IllegalArgumentException("Null metadata");
    }

    return theReader;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object aOther) {
    
    boolean theReturn = false;
    
    // Exact class match, so this never equals another Record implementation that has the same
    // fields; hashCode uses the same list, so the two stay consistent.
    if (aOther != null && aOther.getClass() == RecordImpl.class) {
      theReturn = theFields.equals(((RecordImpl) aOther).theFields);
    }
    
    return theReturn;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {

    return theFields.hashCode();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {

    return theFields.toString();
  }

}
