/*
 * Collects records as lists of strings and encodes them into the bytes of a Content object. The
 * put methods add whole records or extend the last one; build then writes 0x02 between fields and
 * 0x01 between records, with 0x04 standing for a lone record with no fields and 0x05 for a record
 * holding one empty field. With no records at all, the Content gets null bytes rather than an
 * empty array. reset empties the records and restores UTF-8, so any charset chosen earlier must be
 * set again after it.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.RecordContentBuilder;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of the builder of Content object record format
 */
public final class RecordContentBuilderImpl extends
    AbstractContentBuilder<RecordContentBuilder> implements
    RecordContentBuilder {
  private Charset theCharset;
  
  /**
   * Each inner list is one record, kept in the order the records were put.
   */
  private List<List<String>> theRecords;

  /**
   * Default constructor
   */
  public RecordContentBuilderImpl() {
    theCharset = UTF8Utils.UTF8_CHARSET;
    reset();
  }

  /**
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentBuilder#charset(java.nio.charset.Charset)
   */
  @Override
  public void charset(Charset aCharset) throws IllegalArgumentException {
    if (aCharset == null) {
      throw new IllegalArgumentException("Null charset");
    } else {
      theCharset = aCharset;
    }
    return;
  }

  /**
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.ContentBuilder#build()
   */
  @Override
  public Content build() {
    
    if (theRecords.isEmpty()) {
      return new ContentImpl(null, getEncoding());
    } else {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      build(bos);
      return new ContentImpl(bos.toByteArray(), getEncoding());
    }
    
  }

  @Override
  RecordContentBuilder thisBuilder() {
    return this;
  }

  private void build(ByteArrayOutputStream aBAOS) {
    
    // Without this marker a single field-less record would encode to zero bytes.
    if (theRecords.size() == 1 && theRecords.get(0).size() == 0) {
      aBAOS.write(0x0004);
    }
    else {
      buildRecords(aBAOS);
    }
  }

  private void buildRecords(ByteArrayOutputStream aBAOS) {
    
    // Set after the first record, so 0x01 goes only between records, never before the first or
    // after the last.
    boolean theRecordDelimiter = false;
    
    for(List<String> fields : theRecords) {
      if (theRecordDelimiter) {
        aBAOS.write(0x0001);
      }
      else {
        theRecordDelimiter = true;
      }
      // Clearing the flag means the record after a 0x05 follows with no 0x01: records [""] then
      // ["x"] encode as 0x05 'x', while ["x"] then [""] encode as 'x' 0x01 0x05.
      if (fields.size() == 1 && "".equals(fields.get(0))) {
        aBAOS.write(0x0005);
        theRecordDelimiter = false;
      } else {
        // Example: records ["a","b"] and ["c"] encode as 'a' 0x02 'b' 0x01 'c'; a field-less
        // record among others adds only its delimiter.
        boolean theFieldDelimiter = false;
        for(String field : fields) {
          if (theFieldDelimiter) {
            aBAOS.write(0x0002);
          }
          else {
            theFieldDelimiter = true;
          }
          // A null field writes no bytes, so it encodes the same as an empty string.
          if (field != null) {
            try {
              aBAOS.write(field.getBytes(theCharset));
            } catch (IOException ex) {
              // this isn't ever going to happen as we are writing to a BAOS but there is
              // no way to eliminate the checked exception requirement from the 
              // write method signatures!
              ex.printStackTrace();
              throw new RuntimeException("BAOS failed", ex);
            }
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentBuilder#reset()
   */
  @Override
  public RecordContentBuilder reset() {
    super.reset();
    theRecords = new ArrayList<List<String>>();
    // The charset returns to UTF-8 here as well as in the constructor.
    theCharset = UTF8Utils.UTF8_CHARSET;
    return this;
  }

  /**
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentBuilder#putRecord(java.lang.String[])
   */
  @Override
  public RecordContentBuilder putRecord(String... aFields) {
    // Copied into a mutable list so putFields can later append to this record; null elements are
    // kept and encode as empty.
    theRecords.add(new ArrayList<String>(Arrays.asList(aFields)));
    return this;
  }

  /**
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentBuilder#putRecord(java.util.Collection)
   */
  @Override
  public RecordContentBuilder putRecord(Collection<?> aFields) {
    List<String> theList;
    // Null elements become "" and others their toString; a null collection adds a record with no
    // fields.
    if (aFields != null) {
      theList = new ArrayList<String>(aFields.size());
      for (Object field : aFields) {
        if (field == null) {
          theList.add("");
        } else {
          theList.add(field.toString());
        }
      }
    } else {
      theList = new ArrayList<String>();
    }
    theRecords.add(theList);
    return this;
  }

  /**
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentBuilder#putRecords(com.dortaria.diffusion.client.content.Record[])
   */
  @Override
  public RecordContentBuilder putRecords(Record... aRecords) {
    if (aRecords != null) {
      for(Record r : aRecords) {
        if (r != null) {
          // Null records are skipped; the fields are copied so putFields can extend the newest
          // record without touching the Record passed in.
          theRecords.add(new ArrayList<String>(r.fields()));
        }
      }
    }
    return this;
  }

  /**
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentBuilder#putRecords(java.util.Collection)
   */
  @Override
  public RecordContentBuilder putRecords(Collection<Record> aRecords) {
    if (aRecords != null) {
      for(Record r : aRecords) {
        if (r != null) {
          theRecords.add(new ArrayList<String>(r.fields()));
        }
      }
    }
    return this;
  }

  /**
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentBuilder#putFields(java.lang.String[])
   */
  @Override
  public RecordContentBuilder putFields(String... aFields) {
    // Appends to the last record, creating one only when none exists; null or empty input adds
    // nothing, not even a record. Unlike the Collection overload, null elements are kept as null
    // here.
    if (aFields != null && aFields.length > 0) {
      List<String> theList;
      if (theRecords.isEmpty()) {
        theList = new ArrayList<String>();
        theRecords.add(theList);
      } else {
        theList = theRecords.get(theRecords.size() - 1);
      }
      theList.addAll(Arrays.asList(aFields));
    }
    return this;
  }

  /**
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentBuilder#putFields(java.util.Collection)
   */
  @Override
  public RecordContentBuilder putFields(Collection<?> aFields) {
    if (aFields != null && aFields.size() > 0) {
      List<String> theList;
      if (theRecords.isEmpty()) {
        theList = new ArrayList<String>();
        theRecords.add(theList);
      } else {
        theList = theRecords.get(theRecords.size() - 1);
      }
      for (Object field : aFields) {
        if (field == null) {
          theList.add("");
        } else {
          theList.add(field.toString());
        }
      }
    }
    return this;
  }

}
