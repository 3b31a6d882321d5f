/*
 * Applies and computes record deltas as raw bytes, and writes and reads them. diff hands off to
 * the new value, and apply rebuilds a new value from an old one and a delta. The rebuild walks
 * both byte ranges in step: records split on the record delimiter, then fields split on the field
 * delimiter. Bytes for unchanged parts come from the old value and changed parts come from the
 * delta. Records or fields beyond the old value's count are copied from the delta, with
 * empty-field markers dropped.
 */
package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.recordv2.Records;
import com.dortaria.diffusion.datatype.recordv2.RecordsDelta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link DeltaType} implementation for record delta values.
 */
@ThreadSafe
public final class RecordsDeltaType implements DeltaType<Records, RecordsDelta> {

  @Override
  public String getName() {
    return "delta";
  }

  @Override
  public void writeDelta(RecordsDelta delta, OutputStream out) throws IOException {
    RecordsDeltaImpl deltaImpl = (RecordsDeltaImpl) delta;
    // The delta's byte slice is written unchanged, so readDelta on those bytes gives back an equal
    // delta.
    out.write(deltaImpl.bytes(), deltaImpl.offset(), deltaImpl.length());
  }

  @Override
  public RecordsDelta readDelta(byte[] in, int offset, int length) throws InvalidDataException, IndexOutOfBoundsException {
    return new RecordsDeltaImpl(in, offset, length);
  }

  @Override
  public RecordsDelta readDelta(byte[] in) throws InvalidDataException {
    return new RecordsDeltaImpl(in);
  }

  @Override
  public RecordsDelta diff(Records oldValue, Records newValue) throws InvalidDataException {
    // The receiver is the new value and the argument is the base, so the argument order is swapped
    // here.
    return newValue.diff(oldValue);
  }

  @Override
  public RecordsDelta noChange() {
    return RecordsDeltaImpl.NO_CHANGE;
  }

  @Override
  public boolean isValueCheaper(Records value, RecordsDelta delta) throws InvalidDataException {
    // A value shorter in bytes than the delta is cheaper to send, for example a 3-byte value
    // against a 5-byte delta.
    return value.length() < ((RecordsDeltaImpl) delta).length();
  }

  @Override
  public Records apply(Records oldValue, RecordsDelta delta) throws InvalidDataException {
    // The no-change delta holds no bytes: the old value is returned as it is.
    if (delta == RecordsDeltaImpl.NO_CHANGE) {
      return oldValue;
    }
    RecordsImpl value = (RecordsImpl) oldValue;
    RecordsDeltaImpl deltaImpl = (RecordsDeltaImpl) delta;

    if (deltaImpl.length() == 0) {
      return RecordsImpl.EMPTY_VALUE;
    }

    // A one-byte delta holding the record-multi marker means the new value is the
    // all-empty-records value, whatever the base was.
    if (deltaImpl.length() == 1 && deltaImpl.bytes()[deltaImpl.offset()] == RecordsUtils.RECORD_MULTI_INDICATOR) {
      return RecordsImpl.RECORD_MU_VALUE;
    }

    try {
      return applyDelta(value.bytes(), value.offset(), value.length(), deltaImpl.bytes(), deltaImpl.offset(), deltaImpl.length());
    } catch (IOException ex) {
      throw new InvalidDataException(ex);
    }
  }

  private static Records applyDelta(byte[] vBytes, int vOffset, int vLength, byte[] dBytes, int dOffset, int dLength) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // With nothing to merge against, the delta bytes are the new value, except for the empty-field
    // markers that copyRemainingDelta removes.
    if (vLength == 0 || (vLength == 1 && vBytes[vOffset] == RecordsUtils.RECORD_MULTI_INDICATOR)) {
      // Base value is empty or all-empty records: the delta is the new value, less any empty-field markers
      copyRemainingDelta(dBytes, dOffset, dLength, out);
      byte[] recordBytes = out.toByteArray();
      return new RecordsImpl(recordBytes);
    }

    int vCount = RecordsUtils.recordCount(vBytes, vOffset, vLength);
    int dCount = RecordsUtils.recordCount(dBytes, dOffset, dLength);
    int same = Math.min(vCount, dCount);
    int vStart = vOffset;
    int vEnd = vOffset;
    int dStart = dOffset;
    int dEnd = dOffset;
    boolean delimiter = false;
    // Only the first min(vCount, dCount) records are merged pairwise. Each pass scans both inputs
    // to the next record delimiter, and the pre-increments step past it to the next record's
    // start.
    for (int i = 0; i < same; i++) {
      vEnd = RecordsUtils.findDelimiter(vBytes, vEnd, vOffset + vLength, RecordsUtils.RECORD_DELIMITER);
      dEnd = RecordsUtils.findDelimiter(dBytes, dEnd, dOffset + dLength, RecordsUtils.RECORD_DELIMITER);
      // The flag writes a record delimiter between merged records but never before the first.
      if (delimiter) {
        out.write(RecordsUtils.RECORD_DELIMITER);
      } else {
        delimiter = true;
      }
      applyRecordDelta(vBytes, vStart, vEnd - vStart, dBytes, dStart, dEnd - dStart, out);
      vStart = ++vEnd;
      dStart = ++dEnd;
    }
    if (dCount > vCount) {
      // dStart - 1 points at the delimiter that ended the last merged record. For the delta
      // "x<RD>y" against a one-record base, dStart is 2, so the copy starts at index 1 with length
      // 2 and appends "<RD>y".
      copyRemainingDelta(dBytes, dStart - 1, dOffset + dLength - dStart + 1, out);
    }

    return new RecordsImpl(out.toByteArray());
  }

  private static void applyRecordDelta(byte[] vBytes, int vOffset, int vLength, byte[] dBytes, int dOffset, int dLength, ByteArrayOutputStream out) throws IOException {
    // An empty record delta writes nothing, so this output record is empty.
    if (dLength == 0) {
      // No change to the record
      return;
    }
    if (dLength == 1 && dBytes[dOffset] == RecordsUtils.RECORD_DELETED_INDICATOR) {
      out.write(RecordsUtils.RECORD_DELETED_INDICATOR);
      return;
    }
    // Only the old bytes up to the first field delimiter are kept. For an old record "abc" with no
    // delimiter that is the whole "abc".
    if (dLength == 1 && dBytes[dOffset] == RecordsUtils.FIELD_NO_CHANGE_INDICATOR) {
      int endPos = RecordsUtils.findDelimiter(vBytes, vOffset, vOffset + vLength, RecordsUtils.FIELD_DELIMITER);
      out.write(vBytes, vOffset, endPos - vOffset);
      return;
    }
    // An old record that is empty or one empty-field marker gives nothing to merge field by field,
    // so the delta's fields are taken as the record.
    if (vLength == 0 || RecordsUtils.recordIsSingleEmptyField(vBytes, vOffset, vLength)) {
      // Old record empty or a single empty field: take the delta's fields as they are
      copyRemainingDelta(dBytes, dOffset, dLength, out);
      return;
    }

    applyRecordFields(vBytes, vOffset, vLength, dBytes, dOffset, dLength, out);
  }

  private static void applyRecordFields(byte[] vBytes, int vOffset, int vLength, byte[] dBytes, int dOffset, int dLength,
      ByteArrayOutputStream out) throws IOException {
    int fieldCount = RecordsUtils.fieldCount(vBytes, vOffset, vLength);
    int deltaFieldCount = RecordsUtils.fieldCount(dBytes, dOffset, dLength);
    int same = Math.min(fieldCount, deltaFieldCount);
    int vStart = vOffset;
    int vEnd = vOffset;
    int dStart = dOffset;
    int dEnd = dOffset;
    boolean delimiter = false;
    // Fields are paired the same way as records. For old "a<FD>b" and delta "<FD>x", the empty
    // first delta field keeps "a" and the second gives "x", producing "a<FD>x".
    for (int i = 0; i < same; i++) {
      vEnd = RecordsUtils.findDelimiter(vBytes, vEnd, vOffset + vLength, RecordsUtils.FIELD_DELIMITER);
      dEnd = RecordsUtils.findDelimiter(dBytes, dEnd, dOffset + dLength, RecordsUtils.FIELD_DELIMITER);
      if (delimiter) {
        out.write(RecordsUtils.FIELD_DELIMITER);
      } else {
        delimiter = true;
      }
      applyDeltaField(vBytes, vStart, vEnd - vStart, dBytes, dStart, dEnd - dStart, out);
      vStart = ++vEnd;
      dStart = ++dEnd;
    }
    if (deltaFieldCount > fieldCount) {
      copyRemainingDelta(dBytes, dStart - 1, dOffset + dLength - dStart + 1, out);
    }
  }

  private static void applyDeltaField(byte[] vBytes, int vOffset, int vLength, byte[] dBytes, int dOffset, int dLength, ByteArrayOutputStream out) throws IOException {
    if (dLength == 0) {
      // Field no-change
      out.write(vBytes, vOffset, vLength);
      return;
    }
    // A lone empty-field marker writes nothing, leaving an empty field between the delimiters
    // around it.
    if (dLength != 1 || dBytes[dOffset] != RecordsUtils.FIELD_DELETED_INDICATOR) {
      out.write(dBytes, dOffset, dLength);
    }
  }

  private static void copyRemainingDelta(byte[] bytes, int offset, int length, ByteArrayOutputStream out) {
    for (int i = offset; i < offset + length; i++) {
      byte b = bytes[i];
      // Both the empty-field and the field no-change marker share this byte value, so every such
      // byte is dropped from copied delta bytes.
      if (b != RecordsUtils.FIELD_DELETED_INDICATOR) {
        out.write(b);
      }
    }
  }

}
