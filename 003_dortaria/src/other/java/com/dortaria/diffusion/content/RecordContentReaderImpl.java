/*
 * Decodes the byte layout written by the record content builder: 0x01 between records, 0x02
 * between fields, 0x05 for a record holding one empty field and 0x04 for a lone empty record.
 * nextRecord and nextField share one cursor, so calls may be mixed, and reset rewinds it while
 * keeping the chosen charset. Content of a single byte is handled apart, with two flags standing
 * in for the cursor. When a read stops on a delimiter that is the last byte, hasMore stays true
 * and one more call returns what that delimiter implies.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.RecordContentReader;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a reader for a Content object built from records
 */
public final class RecordContentReaderImpl implements RecordContentReader {
  
  /**
   * The content as bytes
   */
  private byte[] theBytes;
  
  /**
   * The position in the content
   */
  private int thePosition = 0;
  
  /**
   * Used to decode field bytes; reset leaves it unchanged.
   */
  private Charset theCharset;
  
  private boolean thisHasMore;
  
  /**
   * Both flags are used only for single-byte content, to tell the first of two implied empty
   * values from the second.
   */
  private boolean thisHasReadARecord = false;
  
  private boolean thisHasReadAField = false;

  /**
   * Constructor
   * @param aContent the content object to read
   */
  public RecordContentReaderImpl(Content aContent) {
    theBytes = aContent.toBytes();
    theCharset = UTF8Utils.UTF8_CHARSET;
    reset();
  }
  

  /* 
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentReader#charset(java.nio.charset.Charset)
   */
  @Override
  public void charset(Charset aCharset) throws IllegalArgumentException {
    if (aCharset != null) {
      theCharset = aCharset;
    } else {
      throw new IllegalArgumentException("Null charset");
    }

  }

  /* 
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentReader#reset()
   */
  @Override
  public void reset() {
    // Empty content has nothing to read, so both next methods return null at once.
    if (theBytes.length == 0) {
      thisHasMore = false;
    } else {
      thisHasMore = true;
    }
    thePosition = 0;
    thisHasReadAField = false;
    thisHasReadARecord = false;
  }

  /* 
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentReader#nextRecord()
   */
  @Override
  public Record nextRecord() {
    Record theRecord;
    if (hasMore()) {
      if (theBytes.length == 1) {
        theRecord = nextRecordSingleByte();
      } else if (thePosition >= theBytes.length) {
        thisHasMore = false;
        if (theBytes[theBytes.length-1] == 2) {
          theRecord = new RecordImpl("");
        } else {
          theRecord = new RecordImpl();
        }
      } else {
        theRecord = readRecord();
      }
    } else {
      theRecord = null;
    }
    return theRecord;
  }

  private Record readRecord() {
    Record theRecord;
    byte theByte = theBytes[thePosition];
    // 0x05 at the start of a record is followed directly by the next record with no 0x01, as the
    // builder writes it.
    if (theByte == 5) {
      thePosition++;
      thisHasMore = thePosition < theBytes.length;
      theRecord = new RecordImpl("");
    } else {
      int theCurrentFieldStart = thePosition;

      List<String> theFields = new ArrayList<String>();
      while (thePosition < theBytes.length) {
        theByte = theBytes[thePosition];
        if (theByte == 2 || theByte == 1) {
          thePosition++;
          theFields.add(new String(theBytes, theCurrentFieldStart, thePosition - theCurrentFieldStart - 1, theCharset));
          theCurrentFieldStart = thePosition;
          if (theByte == 1) {
            // Returns on a record delimiter with hasMore still true.
            return new RecordImpl(theFields);
          }
          continue;
        }
        thePosition++;
      }
      // RecordImpl wraps an unmodifiable view of theFields, so the last field added just below
      // still shows in the record. Example: 'a' 0x02 'b' 0x01 'c' reads as ["a","b"] then ["c"].
      theRecord = new RecordImpl(theFields);
      thisHasMore = false;
      theFields.add(new String(theBytes, theCurrentFieldStart, thePosition - theCurrentFieldStart, theCharset));
    }
    return theRecord;
  }


  private Record nextRecordSingleByte() {
    Record theRecord;
    byte theFirstB = theBytes[0];
    if (theFirstB == 5) {
      thisHasMore = false;
      theRecord = new RecordImpl("");
    } else if (theFirstB == 4) {
      theRecord = new RecordImpl();
      thisHasMore = false;
    } else if (theFirstB == 1) {
      // One 0x01 byte stands for two empty records: the first call keeps hasMore true, the second
      // ends reading.
      if (thisHasReadARecord) {
        thisHasMore = false;
      }
      else {
        thisHasReadARecord = true;
      }
      theRecord = new RecordImpl();
    } else if (theFirstB == 2) {
      thisHasMore = false;
      // A lone 0x02 stands for two empty fields; if nextField already took one, this record gets
      // only the other.
      if (thisHasReadAField) {
        theRecord = new RecordImpl("");
      } else {
        theRecord = new RecordImpl("", "");
      }
    } else {
      thisHasMore = false;
      theRecord = new RecordImpl(new String(new byte[] { theFirstB }, theCharset));
    }
    return theRecord;
  }

  /* 
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentReader#nextField()
   */
  @Override
  public String nextField() {
    String theField;
    if (hasMore()) {
      if (theBytes.length == 1) {
        theField = nextFieldSingleByte();
      } else if (thePosition >= theBytes.length) {
        thisHasMore = false;
        if (theBytes[theBytes.length-1] == 2) {
          theField = "";
        } else {
          theField = null;
        }
      } else {
        theField = readField();
      }
    } else {
      theField = null;
    }
    return theField;
  }

  /**
   * A lone 0x02 yields "" twice, the first call keeping hasMore true, while 0x01 and 0x04 yield
   * null at once.
   */
  String nextFieldSingleByte() {
    String theField;
    byte theFirstB = theBytes[0];
    if (theFirstB == 5) {
      thisHasMore = false;
      theField = "";
    } else if (theFirstB == 4) {
      theField = null;
      thisHasMore = false;
    } else if (theFirstB == 1) {
      theField = null;
      thisHasMore = false;
    } else if (theFirstB == 2) {
      if (thisHasReadAField) {
       thisHasMore = false;
      }
      else {
        thisHasReadAField = true;
      }
      theField = "";
    } else {
      thisHasMore = false;
      theField = new String(new byte[] { theFirstB }, theCharset);
    }
    return theField;
  }

  private String readField() {
    String theField;
    int theCurrentFieldStart = thePosition;

    while (thePosition < theBytes.length) {
      byte theByte = theBytes[thePosition];
      // Record delimiters count the same as field delimiters here, so successive nextField calls
      // run on across record boundaries.
      if (theByte == 2 || theByte == 1) {
        thePosition++;
        theField = new String(theBytes, theCurrentFieldStart, thePosition - theCurrentFieldStart - 1, theCharset);
        return theField;
      }
      thePosition++;
    }
    thisHasMore = false;
    theField = new String(theBytes, theCurrentFieldStart, thePosition - theCurrentFieldStart, theCharset);
    return theField;
  }

  /* 
   * {@inheritDoc}
   * @see com.dortaria.diffusion.client.content.RecordContentReader#hasMore()
   */
  @Override
  public boolean hasMore() {
    return thisHasMore;
  }

}
