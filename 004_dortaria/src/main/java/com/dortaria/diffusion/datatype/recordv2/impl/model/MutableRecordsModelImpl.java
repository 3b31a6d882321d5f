/*
 * Keeps a mutable list of records, each a list of field strings, built from the schema and edited
 * in place; the base class reads the same list through model(), so reads and asRecords see every
 * change. Set and add normalize each value through its schema field before storing it. Only the
 * schema's last record can gain or lose occurrences, and add, removeField and clearVariableFields
 * act only on a record's last field. Each change checks the min and max counts first, with a max
 * of -1 meaning no limit, and returns this so calls can be chained.
 */
package com.dortaria.diffusion.datatype.recordv2.impl.model;

import com.dortaria.diffusion.datatype.recordv2.impl.schema.FieldImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.RecordImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaImpl;
import com.dortaria.diffusion.datatype.recordv2.model.MutableRecordModel;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link MutableRecordModel} for manipulating the in-memory data structure.
 */
public class MutableRecordsModelImpl extends AbstractRecordsModel implements MutableRecordModel {
  
  /**
   * Constructor.
   *
   * @param schema the {@link SchemaImpl}.
   */
  public MutableRecordsModelImpl(SchemaImpl schema) {
    super(schema);
    // The model starts as whatever schema.createModel returns, and this one list is edited by
    // every mutator below.
    theModel = schema.createModel();
  }

  @Override
  protected List<List<String>> model() {
    return theModel;
  }

  @Override
  public MutableRecordModel set(
      String recordName,
      int recordIndex,
      String fieldName,
      int fieldIndex,
      String value) throws SchemaViolationException {

    RecordImpl schemaRecord = schema().getRecord(recordName);
    // A record index with no entry in the model throws IndexOutOfBoundsException here; the field
    // index is checked the same way, and normalize runs before record.set, so a rejected value
    // leaves the record unchanged.
    List<String> record = getRecord(schemaRecord, recordIndex);

    FieldImpl schemaField = schemaRecord.getField(fieldName);
    int absoluteFieldIndex = resolveFieldIndex(schemaField, record, fieldIndex);
    record.set(absoluteFieldIndex, schemaField.normalize(value));
    return this;
  }

  @Override
  public MutableRecordModel set(
      String key,
      String value) throws
        SchemaViolationException,
        IllegalArgumentException,
        NumberFormatException {

    Key parsedKey = parseKey(key);
    return set(parsedKey.recordName, parsedKey.recordIndex, parsedKey.fieldName, parsedKey.fieldIndex, value);
  }

  @Override
  public MutableRecordModel add(
      String recordName,
      int recordIndex,
      String... values) throws SchemaViolationException {

    // An empty values array returns before the record is looked up, so an unknown name or a bad
    // index is not reported.
    if (values.length == 0) {
      return this;
    }

    RecordImpl schemaRecord = schema().getRecord(recordName);
    List<String> toEdit = getRecord(schemaRecord, recordIndex);
    addValuesToRecord(schemaRecord, toEdit, values);
    return this;
  }

  @Override
  public MutableRecordModel add(String... values) throws SchemaViolationException {
    if (values.length == 0) {
      return this;
    }

    RecordImpl schemaRecord = schema().lastRecord();
    // The last record's occurrences start at its schema index; if the model size does not pass
    // that index there is nothing to append to, e.g. index 2 with size 2 throws.
    if (theModel.size() <= schemaRecord.getIndex()) {
      throw new SchemaViolationException(
          "Variable record '" + schemaRecord.getName() + "' has no occurrences to add a field to");
    }

    // The final list in the model is the last occurrence of the last record.
    List<String> toEdit = theModel.get(theModel.size() - 1);
    addValuesToRecord(schemaRecord, toEdit, values);
    return this;
  }

  private void addValuesToRecord(
      RecordImpl schemaRecord,
      List<String> record,
      String... values) throws SchemaViolationException {

    FieldImpl schemaField = schemaRecord.lastField();
    if (!schemaField.isVariable()) {
      throw new SchemaViolationException("Final field of record '" + schemaRecord.getName() + "' is not variable");
    }

    // With the last field at index 3, max 4 and record size 6 there are 3 occurrences, so adding 2
    // values (5 > 4) throws.
    int max = schemaField.getMax();
    if (max != -1) {
      int current = record.size() - schemaField.getIndex();
      if (current + values.length > max) {
        throw new SchemaViolationException("Adding values would exceed maximum number of field occurrences");
      }
    }

    // Every value is normalized before any is added, so one failing value leaves the record
    // untouched.
    List<String> valueList = new ArrayList<>(values.length);
    for (String value : values) {
      valueList.add(schemaField.normalize(value));
    }
    record.addAll(valueList);
  }

  @Override
  public MutableRecordModel addRecord() throws SchemaViolationException {

    RecordImpl schemaRecord = schema().lastRecord();
    if (!schemaRecord.isVariable()) {
      throw new SchemaViolationException("Record '" + schemaRecord.getName() + "' is not variable");
    }

    int max = schemaRecord.getMax();
    if (max != -1) {
      // Occurrences are model size minus the record's start index; with index 1, max 3 and size 4
      // there are already 3, so another is refused.
      if (theModel.size() - schemaRecord.getIndex() >= max) {
        throw new SchemaViolationException(
            "Record '" + schemaRecord.getName() + "' already has maximum number of occurrences");
      }
    }

    theModel.add(schemaRecord.createModel());
    return this;
  }

  @Override
  public MutableRecordModel removeRecord(int index) throws SchemaViolationException {

    RecordImpl schemaRecord = schema().lastRecord();
    if (!schemaRecord.isVariable()) {
      throw new SchemaViolationException("Record '" + schemaRecord.getName() + "' is not variable");
    }

    // Get actual index
    int actualIndex = resolveRecordIndex(schemaRecord, theModel, index);
    // The index is resolved first, so a bad index throws IndexOutOfBoundsException before the
    // minimum check; with index 1, min 2 and size 3, removal would leave 1 occurrence, so it
    // throws.
    if (theModel.size() - schemaRecord.getIndex() - 1 < schemaRecord.getMin()) {
      throw new SchemaViolationException(
          "Removing an occurrence of record '" + schemaRecord.getName()
              + "' would violate the minimum number of occurrences");
    }

    theModel.remove(actualIndex);
    return this;
  }

  @Override
  public MutableRecordModel removeField(
      String recordName,
      int recordIndex,
      int fieldIndex) throws
      SchemaViolationException {

    RecordImpl schemaRecord = schema().getRecord(recordName);
    List<String> record = getRecord(schemaRecord, recordIndex);

    // fieldIndex counts occurrences of the record's last field, not positions in the whole record.
    FieldImpl schemaField = schemaRecord.lastField();
    if (!schemaField.isVariable()) {
      throw new SchemaViolationException("Field '" + schemaField.getName() + "' is not a variable field");
    }

    int actualFieldIndex = resolveFieldIndex(schemaField, record, fieldIndex);
    if (record.size() - schemaField.getIndex() - 1 < schemaField.getMin()) {
      throw new SchemaViolationException(
          "Field '" + schemaField.getName() + "' occurrence cannot be removed as it already has minimum number of occurrences");
    }

    record.remove(actualFieldIndex);
    return this;
  }

  @Override
  public MutableRecordModel clearVariableRecords() {
    RecordImpl schemaRecord = schema().lastRecord();
    // Keeps the fixed records before the last record plus its minimum occurrences, dropping the
    // newest ones from the end; with index 2 and min 1 the model ends at size 3.
    int desiredSize = schemaRecord.getIndex() + schemaRecord.getMin();

    while (theModel.size() > desiredSize) {
      theModel.remove(theModel.size() - 1);
    }

    return this;
  }

  @Override
  public MutableRecordModel clearVariableFields(
      String recordName,
      int recordIndex) {

    RecordImpl schemaRecord = schema().getRecord(recordName);
    List<String> record = getRecord(schemaRecord, recordIndex);
    FieldImpl schemaField = schemaRecord.lastField();
    // Trims one record the same way, keeping the last field's minimum occurrences and removing
    // later values from the end.
    int desiredSize = schemaField.getIndex() + schemaField.getMin();

    while (record.size() > desiredSize) {
      record.remove(record.size() - 1);
    }

    return this;
  }

  private final List<List<String>> theModel;
}
