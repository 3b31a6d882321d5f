package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.Record;

import java.nio.ByteBuffer;

/**
 * Provides reading of delimited {@link Record}s and field values from a byte
 * buffer.
 * 
 * <p>
 * A final empty field or record is also reported. From each given source
 * byte-buffer multiple records can be read sequentially or field by field
 * sequentially.
 */
public final class RecordsFieldsReader {

  /**
   * These two flags carry state from one call to the next. Once the last byte of the buffer is a
   * delimiter, one more empty field or record is still owed after the data runs out. Call reset()
   * before reading a new buffer so a flag left over from the old one is not answered first.
   */
  private boolean thisIsProcessingFinalEmptyField = false;
  private boolean thisIsProcessingFinalEmptyRecord = false;
  private String theCharset;

  /**
   * Constructor
   * 
   * @param charSet
   */
  public RecordsFieldsReader(String charSet) {
    theCharset = charSet;
  }

  /**
   * Constructor
   */
  public RecordsFieldsReader() {
    this("UTF-8");
  }

  /**
   * Read next {@link Record} from the byte buffer
   * 
   * <p>
   * Reading ends by returning <code>null</code>.
   * 
   * @param theDataBuf
   * @param metadata
   * @return <code>null</code> if nothing more is left to read
   * @throws MessageException
   */
  public Record nextRecord(ByteBuffer theDataBuf, MRecord metadata)
      throws MessageException {
    return this.nextRecord(theDataBuf, metadata, null);
  }

  /**
   * Parse the next <code>Record</code> from the byte buffer
   * 
   * <p>
   * Reading ends by returning <code>null</code>.
   * 
   * @param theDataBuf
   * @param metadata
   * @param theValueForEmptyField
   * @return <code>null</code> if nothing more is left to read
   * @throws MessageException
   */
  public Record nextRecord(ByteBuffer theDataBuf, MRecord metadata,
      String theValueForEmptyField) throws MessageException {
    // ----------------------------------- if empty record == empty line only
    if (this.thisIsProcessingFinalEmptyRecord) {
      // consume it, next record will return null
      this.thisIsProcessingFinalEmptyRecord = false;
      // Both flags are cleared and the buffer is already at its limit, so the following call
      // returns null.
      this.thisIsProcessingFinalEmptyField = false;
      Record res = new Record(metadata);
      return res;
    }
    // --------------------------------- if empty final field == also prev char
    // delimiter = record
    if (this.thisIsProcessingFinalEmptyField) {
      // In record mode nothing more is owed here, because split with limit -1 already put the
      // trailing empty field into the record just returned.
      this.thisIsProcessingFinalEmptyField = false;
      return null;
    }
    // ---------------------------------
    // next get limit and set current pos
    final int lim = theDataBuf.limit();
    int pos = theDataBuf.position();
    if (pos == lim) {
      return null;
    }
    // ------------------------------------------- a single 0x04 byte is an
    // empty record
    if (pos == 0 && lim == 1) {
      if (theDataBuf.get(pos) == 4) {
        pos++;
        theDataBuf.position(pos);
        Record res = new Record(metadata);
        return res;
      }
    }
    // ---------------------------------- next search for the next record
    // delimiter position
    boolean endEncountered = false;
    int endPos;
    // Absolute get() scans ahead without moving the position. The relative get() below then reads
    // from pos.
    for (endPos = pos; endPos < lim; endPos++) {
      final byte b = theDataBuf.get(endPos);
      // record delimiter
      if (b == 1) {
        endEncountered = true;
        break;
      }
    }
    if (endEncountered == false) {
      // no more record delimiters, read to the end
      endPos = lim;
    }
    // --------------------------------- next
    // next data fill the record fields
    Record res = null;
    // Example: for bytes a,2,b,1,c read from 0, endPos is 3 and 3 bytes are read, giving fields
    // "a" and "b". The position then moves to 4.
    int dataToRead = (endPos - pos);
    if (dataToRead > 0) {
      final byte[] dataBuffer = new byte[dataToRead];
      try {
        // get data since pos to endPos
        theDataBuf.get(dataBuffer);
        // a single 0x05 byte marks an empty field
        if ((dataToRead == 1) && (dataBuffer[0] == 5)) {
          // special case
          res = new Record(metadata, "");
        } else {
          // An unknown charset name throws here. The catch below wraps it as a MessageException.
          final String allFields = new String(dataBuffer, this.theCharset);
          // Limit -1 keeps trailing empty strings, so "a" followed by a field delimiter yields two
          // fields.
          res =
              Record.createWithMetadata(metadata, theValueForEmptyField,
                  allFields.split(Message.FIELD_DELIMITER_STRING, -1));
        }
      } catch (Exception e) {
        // reset buffer position - just to make it consistent
        theDataBuf.position(pos);
        throw new MessageException("Error reading from data buffer", e);
      }
    } else {
      // A zero length here means a record delimiter sits right at pos, as with two delimiters in a
      // row.
      res = new Record(metadata);// empty record
    }
    // next -------------------------------- commit readpos
    if (endEncountered) {
      // skip record delimiter as proceeds
      theDataBuf.position(endPos + 1);
    }
    // This must run after the position is committed, because it looks at the byte just before the
    // limit.
    this.checkIfFinalElement(theDataBuf);
    return res;
  }

  /**
   * Read next field from the byte buffer
   * 
   * <p>
   * Reading ends by returning <code>null</code>.
   * 
   * @param theDataBuf
   * @return <code>null</code> when nothing more to read
   * @throws MessageException
   */
  public String nextField(ByteBuffer theDataBuf) throws MessageException {
    // A trailing record delimiter ends field reading with null rather than yielding an empty
    // field.
    if (this.thisIsProcessingFinalEmptyRecord) {
      // consume it, next field will return null
      this.thisIsProcessingFinalEmptyField = false;
      this.thisIsProcessingFinalEmptyRecord = false;
      return null;
    }
    // A trailing field delimiter means one last empty field is still owed.
    if (this.thisIsProcessingFinalEmptyField) {
      // consume it, return the final empty field
      this.thisIsProcessingFinalEmptyField = false;
      this.thisIsProcessingFinalEmptyRecord = false;
      return "";
    }
    // ---------------------------------------
    // next get limit and set current pos
    final int lim = theDataBuf.limit();
    int pos = theDataBuf.position();
    if (pos == lim) {
      return null;
    }
    // ---------------------------------------
    // a single 0x04 byte is an empty message, holding no fields
    if (pos == 0 && lim == 1) {
      if (theDataBuf.get(pos) == 4) {
        theDataBuf.position(++pos);
        return null;
      }
    }
    // ----------------------------------
    // main parsing algorithm
    String value = null;
    // The loop skips zero-length segments that are not next to a field delimiter. Example: bytes
    // 1,1,x give "x" on the first call.
    int startPos = pos;
    boolean valueFound = false;
    while (!valueFound) {
      if (startPos >= lim) {
        // nothing more to load
        break;
      }
      // ----------------------------- find the end pos
      boolean delimiterEncountered = false;
      int endPos;
      for (endPos = startPos; endPos < lim; endPos++) {
        final byte b = theDataBuf.get(endPos);
        // field or record delimiter
        if (b == 2 || b == 1) {
          delimiterEncountered = true;
          break;
        }
      }
      if (!delimiterEncountered) {
        endPos = lim;
      }
      int dataToRead = endPos - startPos;
      // ------------------------------- fill missing data
      if (dataToRead > 0) {
        final byte[] dataBuffer = new byte[dataToRead];
        try {
          // get data since pos to endPos
          theDataBuf.get(dataBuffer);
          // a single 0x05 byte marks an empty field
          if ((dataToRead == 1) && (dataBuffer[0] == 5)) {
            value = ""; // special case handling
          } else {
            value = new String(dataBuffer, this.theCharset);
          }
        } catch (Exception e) {
          // reset buffer position as partial data have been read
          theDataBuf.position(pos);
          throw new MessageException("Error reading from data buffer", e);
        }
        valueFound = true;
      } else {// thats an empty field, but is it really an empty value
        // An empty segment counts as "" only when a field delimiter (2) is on either side of it.
        // An empty segment between record delimiters is skipped.
        if (((startPos != 0) && (theDataBuf.get(startPos - 1) == 2))
            || (delimiterEncountered && (theDataBuf.get(endPos) == 2))) {
          value = ""; // empty value as string
          valueFound = true;
        }
      }
      // ------------------------------- take next reading position
      if (delimiterEncountered) {
        // skip delimiter
        startPos = endPos + 1;
      } else {
        startPos = endPos;
      }
      // The relative get() in the next pass reads from this position.
      theDataBuf.position(startPos);
    }
    this.checkIfFinalElement(theDataBuf);
    return value;
  }

  /**
   * Read next field from a message buffer whose data begins at dataStart.
   *
   * @param theDataBuf the message buffer, positioned at the next field
   * @param charSet the charset of the data
   * @param dataStart the position at which the message data begins
   * @return <code>null</code> when nothing more to read
   * @throws MessageException
   */
  public String nextField(ByteBuffer theDataBuf, String charSet, int dataStart)
      throws MessageException {
    ByteBuffer data = dataFrom(theDataBuf, charSet, dataStart);
    String value = nextField(data);
    theDataBuf.position(dataStart + data.position());
    return value;
  }

  /**
   * Read next {@link Record} from a message buffer whose data begins at dataStart.
   *
   * @param theDataBuf the message buffer, positioned at the next record
   * @param metadata
   * @param charSet the charset of the data
   * @param dataStart the position at which the message data begins
   * @return <code>null</code> if nothing more is left to read
   * @throws MessageException
   */
  public Record nextRecord(ByteBuffer theDataBuf, MRecord metadata,
      String charSet, int dataStart) throws MessageException {
    ByteBuffer data = dataFrom(theDataBuf, charSet, dataStart);
    Record record = nextRecord(data, metadata);
    theDataBuf.position(dataStart + data.position());
    return record;
  }

  /**
   * The data part of a message buffer as a buffer of its own, positioned as the message buffer.
   */
  private ByteBuffer dataFrom(ByteBuffer theDataBuf, String charSet, int dataStart) {
    if (charSet != null) {
      theCharset = charSet;
    }
    ByteBuffer view = theDataBuf.duplicate();
    view.position(dataStart);
    ByteBuffer data = view.slice();
    data.position(theDataBuf.position() - dataStart);
    return data;
  }

  /**
   * Auxiliary
   * 
   * <ul>
   * <li>check for empty record = final char is a record delimiter
   * <li>check for final empty field = final char is a field delimiter
   * </ul>
   * 
   * @param theDataBuf
   */
  private void checkIfFinalElement(ByteBuffer theDataBuf) {
    final int pos = theDataBuf.position();
    final int lim = theDataBuf.limit();
    // The pos != 0 check keeps get(pos - 1) in range. An empty buffer sets no flag.
    if (pos == lim && pos != 0) {
      final byte b = theDataBuf.get(pos - 1);
      if (b == 2) {
        this.thisIsProcessingFinalEmptyField = true;
      } else if (b == 1) {// else check for final record
        this.thisIsProcessingFinalEmptyRecord = true;
      }
    }
  }

  /**
   * Reset toggle flags.
   */
  public void reset() {
    this.thisIsProcessingFinalEmptyField = false;
    this.thisIsProcessingFinalEmptyRecord = false;
  }

}
