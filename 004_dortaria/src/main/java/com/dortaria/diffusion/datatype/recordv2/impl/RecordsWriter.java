package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Writes from {@link List List&lt;List&lt;String&gt;&gt;} to bytes defined by {@link Records}.
 */
@ThreadSafe
public final class RecordsWriter {

  /**
   * Writes the given records to a byte array.
   *
   * @param records records to write.
   * @return The byte array.
   */
  public byte[] toByteArray(List<List<String>> records) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      write(records, baos);
    } catch (IOException ex) {
      // Writes to a ByteArrayOutputStream do not throw IOException, so this handler is not
      // expected to run.
      ex.printStackTrace();
    }
    return baos.toByteArray();
  }

  /**
   * Writes the given records to an output stream.
   *
   * @param records records to write.
   * @param out output.
   * @throws IOException errors writing to the output stream.
   */
  public void write(List<List<String>> records, OutputStream out) throws IOException {
    if (records.isEmpty()) {
      return;
    }
    // One record with no fields is written as the single RM byte. RecordsParser maps that byte
    // back to List(Nil).
    if (records.size() == 1 && records.get(0).size() == 0) {
      out.write(RecordsUtils.RECORD_MULTI_INDICATOR);
      return;
    }

    writeRecords(records, out);
  }

  private void writeRecords(List<List<String>> records, OutputStream out) throws IOException {
    boolean recordDelimiter = false;
    for (List<String> record : records) {
      if (recordDelimiter) {
        out.write(RecordsUtils.RECORD_DELIMITER);
      } else {
        recordDelimiter = true;
      }

      // Written as a marker byte, because an empty record would otherwise parse as having no
      // fields rather than one empty field.
      if (record.size() == 1 && "".equals(record.get(0))) {
        // Single empty field
        out.write(RecordsUtils.RECORD_DELETED_INDICATOR);
        continue;
      }

      boolean fieldDelimiter = false;
      for (String field : record) {
        if (fieldDelimiter) {
          out.write(RecordsUtils.FIELD_DELIMITER);
        } else {
          fieldDelimiter = true;
        }
        // A null field writes no bytes and reads back as "".
        if (field != null) {
          out.write(CharsetUtils.stringToBytesUTF8(field));
        }
      }
    }
  }

}
