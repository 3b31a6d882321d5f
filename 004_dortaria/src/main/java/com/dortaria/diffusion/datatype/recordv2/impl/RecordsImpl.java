package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.recordv2.Records;
import com.dortaria.diffusion.datatype.recordv2.RecordsDelta;
import com.dortaria.diffusion.datatype.recordv2.impl.model.RecordsModelImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaImpl;
import com.dortaria.diffusion.datatype.recordv2.model.RecordsModel;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link Records} implementation.
 * <p>
 * To convert a byte sequence to a {@link List} of {@link List}s of {@link String}s, the underlying bytes are read as
 * follows:
 * <ul>
 * <li>Split by <code>&lt;RD&gt;</code>.</li>
 * <li>For each split: add a resulting record to the {@link List}.</li>
 * <li>Split by <code>&lt;FD&gt;</code>.</li>
 * <li>For each split: Add a field value to the record.</li>
 * </ul>
 * If the value is the single byte <code>&lt;RM&gt;</code>, the record value is <code>List(Nil)</code>, <em>i.e.</em> a
 * {@link List} of one {@link List} with no fields.
 * <p>
 * The edge cases are that an empty record is a {@link List} of one empty field, and no records is an <em>empty</em>
 * {@link List}.
 */
@ThreadSafe
public final class RecordsImpl extends AbstractBytes implements Records {

  /**
   * Records value with no records.
   */
  public static final Records EMPTY_VALUE = new RecordsImpl(new byte[0]);

  /**
   * Valid value representing multiple records where <em>all</em> records are <em>EmptyRecord</em>, <code>List(Nil)</code>.
   */
  public static final Records RECORD_MU_VALUE = new RecordsImpl(new byte[] { RecordsUtils.RECORD_MULTI_INDICATOR });

  /**
   * Creates a new instance of the {@link Records} implementation with the given byte values.
   *
   * @param bytes the byte array.
   */
  public RecordsImpl(byte[] bytes) {
    this(bytes, 0, bytes.length);
  }

  /**
   * Creates a new instance of the {@link Records} implementation with the given byte values.
   *
   * @param bytes the byte array.
   * @param offset the offset into the byte array where the value begins.
   * @param length the length of the byte array for this value.
   */
  public RecordsImpl(byte[] bytes, int offset, int length) {
    super(bytes, offset, length);
  }

  @Override
  public RecordsDelta diff(Records original) throws InvalidDataException {
    // Only RecordsImpl values are accepted. Any other Records implementation fails with a
    // ClassCastException.
    RecordsImpl old = (RecordsImpl) original;

    // A new value with no records is special-cased, because the byte-level diff cannot express "no
    // records".
    if (this.length() == 0) {
      if (old.length() == 0) {
        return RecordsDeltaImpl.NO_CHANGE;
      }
      return RecordsDeltaImpl.EMPTY_DELTA;
    }

    // An RM new value is special-cased the same way. The apply side recognises RECORD_MU_DELTA by
    // its single RM byte.
    if (this.length() == 1 && this.bytes()[this.offset()] == RecordsUtils.RECORD_MULTI_INDICATOR) {
      if (old.length() == 1 && old.bytes()[old.offset()] == RecordsUtils.RECORD_MULTI_INDICATOR) {
        return RecordsDeltaImpl.NO_CHANGE;
      }
      return RecordsDeltaImpl.RECORD_MU_DELTA;
    }

    try {
      return diff(old.bytes(), old.offset(), old.length(), bytes(), offset(), length());
    } catch (IOException ex) {
      throw new InvalidDataException(ex);
    }
  }

  @Override
  public RecordsModel asModel(Schema schema) {
    return new RecordsModelImpl((SchemaImpl) schema, asRecords(), false);
  }

  @Override
  public RecordsModel asValidatedModel(Schema schema) throws InvalidDataException {
    return new RecordsModelImpl((SchemaImpl) schema, asRecords(), true);
  }

  @Override
  public List<List<String>> asRecords() {
    return new RecordsParser().parse(this);
  }

  @Override
  public List<String> asFields() {
    // Record boundaries are lost. For example, [[a,b],[c]] becomes [a,b,c], and records with no
    // fields contribute nothing.
    List<List<String>> records = asRecords();
    List<String> fields = new ArrayList<>();
    for (List<String> record : records) {
      fields.addAll(record);
    }
    return fields;
  }

  private static RecordsDelta diff(byte[] oldBytes, int oldOffset, int oldLength, byte[] newBytes, int newOffset, int newLength) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // When the old value has no usable records the delta is the whole new value. The apply side
    // copies it back, stripping empty-field markers.
    if (oldLength == 0 || (oldLength == 1 && oldBytes[oldOffset] == RecordsUtils.RECORD_MULTI_INDICATOR)) {
      out.write(newBytes, newOffset, newLength);
      return new RecordsDeltaImpl(out.toByteArray());
    }

    // If nothing changed, any no-change markers already written are discarded and NO_CHANGE is
    // returned.
    if (diffRecords(oldBytes, oldOffset, oldLength, newBytes, newOffset, newLength, out)) {
      return new RecordsDeltaImpl(out.toByteArray());
    }
    return RecordsDeltaImpl.NO_CHANGE;
  }

  /**
   * Records are paired by position, and a delimiter is written for every paired record even when
   * it is unchanged. This keeps positions aligned for applyDelta. Returns whether any record
   * changed.
   */
  private static boolean diffRecords(byte[] oldBytes, int oldOffset, int oldLength, byte[] newBytes, int newOffset, int newLength, ByteArrayOutputStream out) throws IOException {
    boolean changes = false;
    int oldCount = RecordsUtils.recordCount(oldBytes, oldOffset, oldLength);
    int newCount = RecordsUtils.recordCount(newBytes, newOffset, newLength);
    int same = Math.min(oldCount, newCount);
    int oldStart = oldOffset;
    int oldEnd = oldOffset;
    int newStart = newOffset;
    int newEnd = newOffset;
    boolean delimiter = false;
    for (int i = 0; i < same; i++) {
      oldEnd = RecordsUtils.findDelimiter(oldBytes, oldEnd, oldOffset + oldLength, RecordsUtils.RECORD_DELIMITER);
      newEnd = RecordsUtils.findDelimiter(newBytes, newEnd, newOffset + newLength, RecordsUtils.RECORD_DELIMITER);
      if (delimiter) {
        out.write(RecordsUtils.RECORD_DELIMITER);
      } else {
        delimiter = true;
      }
      if (diffRecord(oldBytes, oldStart, oldEnd - oldStart, newBytes, newStart, newEnd - newStart, out)) {
        changes = true;
      }
      oldStart = ++oldEnd;
      newStart = ++newEnd;
    }
    if (newCount > oldCount) {
      // Starting at newStart - 1 keeps the record delimiter before the first extra record.
      out.write(newBytes, newStart - 1, newOffset + newLength - newStart + 1);
      changes = true;
    } else if (newCount < oldCount) {
      changes = true;
    }
    return changes;
  }

  private static boolean diffRecord(byte[] oldBytes, int oldOffset, int oldLength, byte[] newBytes, int newOffset, int newLength, ByteArrayOutputStream out) throws IOException {
    // An empty new record writes nothing. applyRecordDelta reads an empty record delta as an empty
    // record.
    if (newLength == 0) {
      if (oldLength == 0) {
        // No change
        return false;
      }
      // Record removed
      return true;
    }

    // If the record is unchanged, the no-change byte makes apply copy the old record. Otherwise
    // the record-deleted byte encodes the single empty field.
    if (RecordsUtils.recordIsSingleEmptyField(newBytes, newOffset, newLength)) {
      if (RecordsUtils.recordIsSingleEmptyField(oldBytes, oldOffset, oldLength)) {
        // No change
        out.write(RecordsUtils.FIELD_NO_CHANGE_INDICATOR);
        return false;
      }
      // Record becomes a single empty field
      out.write(RecordsUtils.RECORD_DELETED_INDICATOR);
      return true;
    }

    // An old record that is empty or a single empty field has nothing to diff against, so the new
    // record is written whole.
    if (oldLength == 0 || (oldLength == 1 && oldBytes[oldOffset] == RecordsUtils.RECORD_DELETED_INDICATOR)) {
      // Whole new record
      out.write(newBytes, newOffset, newLength);
      return true;
    }

    return diffRecordFields(oldBytes, oldOffset, oldLength, newBytes, newOffset, newLength, out);
  }

  private static boolean diffRecordFields(byte[] oldBytes, int oldOffset, int oldLength, byte[] newBytes, int newOffset, int newLength, ByteArrayOutputStream out) throws IOException {
    boolean changes = false;
    int oldCount = RecordsUtils.fieldCount(oldBytes, oldOffset, oldLength);
    int newCount = RecordsUtils.fieldCount(newBytes, newOffset, newLength);
    int same = Math.min(oldCount, newCount);
    int oldStart = oldOffset;
    int oldEnd = oldOffset;
    int newStart = newOffset;
    int newEnd = newOffset;
    boolean delimiter = false;
    // Records the output size so the code can later tell whether any byte was written for this
    // record.
    int startSize = out.size();
    for (int i = 0; i < same; i++) {
      oldEnd = RecordsUtils.findDelimiter(oldBytes, oldEnd, oldOffset + oldLength, RecordsUtils.FIELD_DELIMITER);
      newEnd = RecordsUtils.findDelimiter(newBytes, newEnd, newOffset + newLength, RecordsUtils.FIELD_DELIMITER);
      if (delimiter) {
        out.write(RecordsUtils.FIELD_DELIMITER);
      } else {
        delimiter = true;
      }
      if (diffField(oldBytes, oldStart, oldEnd - oldStart, newBytes, newStart, newEnd - newStart, out)) {
        changes = true;
      }
      oldStart = ++oldEnd;
      newStart = ++newEnd;
    }
    if (newCount > oldCount) {
      out.write(newBytes, newStart - 1, newOffset + newLength - newStart + 1);
      changes = true;
    } else if (newCount < oldCount) {
      changes = true;
    } else if (newCount == 1 && startSize == out.size()) {
      // Mark an unchanged single-field record so that its delta is not empty
      out.write(RecordsUtils.FIELD_NO_CHANGE_INDICATOR);
    }
    return changes;
  }

  private static boolean diffField(byte[] oldBytes, int oldOffset, int oldLength, byte[] newBytes, int newOffset, int newLength, ByteArrayOutputStream out) throws IOException {
    // Equal fields write nothing. applyDeltaField reads an empty field delta as "keep the old
    // field".
    if (fieldsAreEqual(oldBytes, oldOffset, oldLength, newBytes, newOffset, newLength)) {
      // no-change
      return false;
    }

    // The new field is an empty value or a non-empty value.
    if (newLength == 0) {
      // An empty field value.
      out.write(RecordsUtils.FIELD_DELETED_INDICATOR);
    } else {
      // A non-empty field value. Even if it is a large value, the field-delta can only be
      // the size of the new field.
      out.write(newBytes, newOffset, newLength);
    }
    return true;
  }

  private static boolean fieldsAreEqual(byte[] oldBytes, int oldOffset, int oldLength, byte[] newBytes, int newOffset, int newLength) throws IOException {
    // An empty field and a lone empty-field marker compare equal in either direction.
    if (oldLength == newLength) {
      if (oldLength == 0 || fieldEquals(oldBytes, oldOffset, newBytes, newOffset, oldLength)) {
        return true;
      }
    } else if (oldLength == 1 && oldBytes[oldOffset] == RecordsUtils.FIELD_DELETED_INDICATOR && newLength == 0) {
      return true;
    } else if (newLength == 1 && newBytes[newOffset] == RecordsUtils.FIELD_DELETED_INDICATOR && oldLength == 0) {
      return true;
    }
    return false;
  }

  private static boolean fieldEquals(byte[] oldBytes, int oldOffset, byte[] newBytes, int newOffset, int length) {
    for (int i = 0; i < length; i++) {
      if (oldBytes[oldOffset + i] != newBytes[newOffset + i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return RecordsUtils.bytesToString(bytes(), offset(), length());
  }

}
