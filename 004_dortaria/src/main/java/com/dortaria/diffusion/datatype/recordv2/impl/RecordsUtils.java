package com.dortaria.diffusion.datatype.recordv2.impl;

/**
 * Utility methods for RecordsImpl and RecordsDeltaImpl.
 */
public final class RecordsUtils {

  /**
   * Record Delimiter byte.
   */
  public static final byte RECORD_DELIMITER = 1;
  /**
   * Field Delimiter byte.
   */
  public static final byte FIELD_DELIMITER = 2;
  /**
   * Field Empty Marker byte. Used for delta only.
   */
  public static final byte FIELD_DELETED_INDICATOR = 3;
  /**
   * Record Multi Marker byte.
   */
  public static final byte RECORD_MULTI_INDICATOR = 4;
  /**
   * Record Deleted Marker byte. Used for delta only.
   */
  public static final byte RECORD_DELETED_INDICATOR = 5;

  /**
   * Field no-change marker byte. Used for delta only.
   */
  public static final byte FIELD_NO_CHANGE_INDICATOR = 3;

  private RecordsUtils() {
  }

  /**
   * Safely convert non-ascii bytes to a string safely.
   *
   * @param bytes the value bytes.
   * @param offset the offset into the byte array where the value begins.
   * @param len the length of the byte array for this value.
   * @return a String representation of the byte array.
   */
  public static String bytesToString(byte[] bytes, int offset, int len) {
    // The extra capacity leaves room for the four-character tags.
    StringBuilder sb = new StringBuilder(len + 50); //NOSONAR Leave room for tags
    for (int i = offset; i < offset + len; i++) {
      switch (bytes[i]) {
      case RECORD_DELIMITER:
        sb.append("<RD>"); //NOSONAR Record Delimiter
        break;
      case FIELD_DELIMITER:
        sb.append("<FD>"); //NOSONAR Field Delimiter
        break;
      case FIELD_DELETED_INDICATOR:
        sb.append("<EF>"); //NOSONAR Empty Field
        break;
      case RECORD_MULTI_INDICATOR:
        sb.append("<RM>"); //NOSONAR Record Multi
        break;
      case RECORD_DELETED_INDICATOR:
        sb.append("<FM>"); //NOSONAR Field Marker
        break;
      default:
        // Bytes are cast to char one at a time, so a multi-byte UTF-8 character appears as several
        // chars.
        sb.append((char) bytes[i]);
      }
    }
    return sb.toString();
  }

  /**
   * The result is the delimiter count plus one. An empty range gives 1, and "a<RD>b" gives 2.
   * Callers handle the empty value before counting.
   */
  static int recordCount(byte[] bytes, int offset, int length) {
    int count = 1;
    for (int i = offset; i < offset + length; i++) {
      if (bytes[i] == RECORD_DELIMITER) {
        ++count;
      }
    }
    return count;
  }

  /**
   * Like recordCount, the result is the number of field delimiters plus one, never less than 1.
   */
  static int fieldCount(byte[] bytes, int offset, int length) {
    int count = 1;
    for (int i = offset; i < offset + length; i++) {
      if (bytes[i] == FIELD_DELIMITER) {
        ++count;
      }
    }
    return count;
  }

  /**
   * Returns endIndex when the delimiter is absent, so the caller's segment runs to the range end.
   */
  static int findDelimiter(byte[] bytes, int startIndex, int endIndex, byte delimiter) {
    int pos = startIndex;
    while (pos < endIndex && bytes[pos] != delimiter) {
      ++pos;
    }
    return pos;
  }

  /**
   * Either marker byte on its own stands for a record holding one empty field.
   */
  static boolean recordIsSingleEmptyField(byte[] bytes, int offset, int length) {
    return length == 1 && (bytes[offset] == RECORD_DELETED_INDICATOR || bytes[offset] == FIELD_DELETED_INDICATOR);
  }

}
