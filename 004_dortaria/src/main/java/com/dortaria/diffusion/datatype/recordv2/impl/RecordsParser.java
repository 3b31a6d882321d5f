package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.internal.ArrayBytes;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Parses bytes from {@link Records} to {@link List List&lt;List&lt;String&gt;&gt;}.
 */
@ThreadSafe
public final class RecordsParser {

  /**
   * Returns the given bytes as a {@link List} of {@link List}s of {@link String}s.
   *
   * @param bytes the byte array to parse.
   * @return The parsed records.
   */
  public List<List<String>> parse(byte[] bytes) {
    return parse(bytes, 0, bytes.length);
  }

  /**
   * Returns the given bytes as a {@link List} of {@link List}s of {@link String}s.
   *
   * @param bytes the byte array to parse.
   * @return The parsed records.
   */
  public List<List<String>> parse(ArrayBytes bytes) {
    return parse(bytes.bytes(), bytes.offset(), bytes.length());
  }

  /**
   * Records are split on RD and fields on FD. For example, "a<FD>b<RD>c" parses to [[a,b],[c]].
   */
  private List<List<String>> parse(byte[] bytes, int offset, int length) {
    if (length == 0) {
      return Collections.emptyList();
    }
    if (length == 1 && bytes[offset] == RecordsUtils.RECORD_MULTI_INDICATOR) {
      return Collections.singletonList(Collections.emptyList());
    }

    // At this point, we have common path processing for non-empty records and single
    // record literal values which cannot be empty records.
    List<List<String>> records = new ArrayList<>();
    List<String> fields = new ArrayList<>();
    int pos = offset;
    for (int i = offset; i < offset + length; i++) {
      if (bytes[i] == RecordsUtils.RECORD_DELIMITER) {
        if (i == offset) {
          // A leading RD closes an empty first record; bytes before offset are not part of the value.
          records.add(new ArrayList<String>(fields));
        } else {
          processRecordDelimiter(bytes, records, pos, i, fields);
        }
        pos = i + 1;
      } else if (bytes[i] == RecordsUtils.FIELD_DELIMITER) {
        addField(bytes, records, pos, i, fields);
        pos = i + 1;
      }
    }

    // Save in any final record or field
    processEnd(bytes, records, pos, offset + length, fields);
    return records;
  }

  private void processRecordDelimiter(byte[] bytes, List<List<String>> records, int startPos, int endPos, List<String> fields) {
    boolean recordWritten = false;
    if (startPos < endPos) {
      recordWritten = addField(bytes, records, startPos, endPos, fields);
    } else if (startPos > 0 && bytes[startPos - 1] == RecordsUtils.FIELD_DELIMITER) {
      fields.add(""); //NOSONAR
    }
    // addField may already have added a record for a single-empty-field marker, in which case no
    // second record is added.
    if (!recordWritten) {
      records.add(new ArrayList<String>(fields));
    }
    fields.clear();
  }

  private void processEnd(byte[] bytes, List<List<String>> records, int startPos, int endPos, List<String> fields) {
    if (endPos > startPos) {
      addField(bytes, records, startPos, endPos, fields);
    } else {
      // endPos - 1 is in range because length is at least 1 here. A trailing RD adds an empty
      // record, and a trailing FD adds an empty field.
      byte endByte = bytes[endPos - 1];
      if (endByte == RecordsUtils.RECORD_DELIMITER) {
        records.add(Collections.<String>emptyList());
      } else if (endByte == RecordsUtils.FIELD_DELIMITER) {
        fields.add(""); //NOSONAR
      }
    }

    if (fields.size() > 0) {
      records.add(new ArrayList<String>(fields));
    }
  }

  private boolean addField(byte[] bytes, List<List<String>> records, int startPos, int endPos, List<String> fields) {
    int len = endPos - startPos;
    // The record-deleted byte is read as the record [""] only when it is the first field of the
    // record.
    if (fields.size() == 0 && len == 1 && bytes[startPos] == RecordsUtils.RECORD_DELETED_INDICATOR) {
      records.add(Collections.singletonList(""));
      return true;
    }

    // Field bytes are decoded as UTF-8.
    fields.add(CharsetUtils.bytesUTF8ToString(bytes, startPos, len)); //NOSONAR
    return false;
  }

}
