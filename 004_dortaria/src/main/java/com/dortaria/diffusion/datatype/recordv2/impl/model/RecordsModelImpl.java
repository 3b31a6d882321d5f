package com.dortaria.diffusion.datatype.recordv2.impl.model;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.FieldImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.RecordImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaImpl;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Default implementation of {@link com.dortaria.diffusion.datatype.recordv2.model.RecordsModel}.
 */
@Immutable
public final class RecordsModelImpl extends AbstractRecordsModel {

  /**
   * Constructor.
   *
   * @param schema the {@link SchemaImpl}.
   * @param model the {@link List} of {@link List} of fields.
   * @param validate whether the model should be validated against the schema.
   * @throws InvalidDataException if the validation fails.
   */
  public RecordsModelImpl(SchemaImpl schema, List<List<String>> model, boolean validate) {
    super(schema);

    if (validate) {
      // With validate false no check runs. The caller must supply a model that already matches the
      // schema.
      validateModel(schema, model);
    }

    // The list is kept as given, and model() returns it directly.
    theModel = model;
  }

  @Override
  protected List<List<String>> model() {
    return theModel;
  }

  /**
   * Validate the model against the schema.
   *
   * @param schema the {@link SchemaImpl}.
   * @param model the {@link List} of {@link List} of fields.
   * @throws InvalidDataException if the data is invalid.
   */
  private static void validateModel(SchemaImpl schema, List<List<String>> model) throws InvalidDataException {

    int modelSize = model.size();

    // Validate the last record
    RecordImpl lastRecord = schema.lastRecord();
    int lastMax = lastRecord.getMax();
    int lastIndex = lastRecord.getIndex();

    // Occurrences of the last record are modelSize minus its start index. A max of -1 means
    // unbounded.
    if (lastMax != -1 && modelSize > lastIndex + lastMax) {
      throw new InvalidDataException("Too many occurrences of record '" + lastRecord.getName() + "'");
    }

    // After this check, modelSize is at least lastIndex + min. The mandatory loops below can index
    // model without going past its end.
    if (modelSize < lastIndex + lastRecord.getMin()) {
      throw new InvalidDataException("Too few record occurrences");
    }

    for (RecordImpl schemaRecord : schema.records()) {
      int startIndex = schemaRecord.getIndex();
      int min = schemaRecord.getMin();
      for (int i = startIndex; i < startIndex + min; i++) {
        // The occurrence number relative to the record start is what the error messages report.
        int index = i - startIndex;
        validateRecord(schemaRecord, index, model.get(i));
      }

      if (schemaRecord.isVariable()) {
        // Variable occurrences are taken to run to the end of the model. Only the last record can
        // hold them.
        for (int i = startIndex + min; i < modelSize; i++) {
          int index = i - startIndex;
          validateRecord(schemaRecord, index, model.get(i));
        }
      }
    }
  }

  /**
   * Validates the specified record.
   *
   * @param schemaRecord the schema definition of the record.
   * @param recordIndex the index of the record.
   * @param record the record data.
   * @throws InvalidDataException if the record is invalid.
   */
  private static void validateRecord(RecordImpl schemaRecord, int recordIndex, List<String> record) throws InvalidDataException {
    int recordSize = record.size();

    // Validate the last field
    FieldImpl lastField = schemaRecord.lastField();
    int lastMax = lastField.getMax();
    int lastIndex = lastField.getIndex();
    // Occurrences of the last field are recordSize minus its start index. The first check rejects
    // too many, the second too few.
    if (lastMax != -1 && recordSize > lastIndex + lastMax) {
      throw new InvalidDataException(
          "Too many occurrences of field '" + schemaRecord.getName() + "(" + recordIndex + ")." + lastField.getName() + "'");
    }

    if (recordSize < lastIndex + lastField.getMin()) {
      throw new InvalidDataException("Too few field occurrences in record '" + schemaRecord.getName() + "(" + recordIndex + ")'");
    }

    for (FieldImpl schemaField : schemaRecord.fields()) {
      int startIndex = schemaField.getIndex();
      int min = schemaField.getMin();
      for (int i = startIndex; i < startIndex + min; i++) {
        int index = i - startIndex;
        // Each entry in the record list is checked against the field definition that covers its
        // position.
        validateField(schemaRecord, recordIndex, schemaField, index, record.get(i));
      }

      if (schemaField.isVariable()) {
        for (int i = startIndex + min; i < recordSize; i++) {
          int index = i - startIndex;
          validateField(schemaRecord, recordIndex, schemaField, index, record.get(i));
        }
      }
    }
  }

  /**
   * Validates the field.
   *
   * @param schemaRecord the {@link RecordImpl} of the containing field.
   * @param recordIndex the index of the containing record.
   * @param schemaField the {@link FieldImpl} definition.
   * @param fieldIndex the index of the field.
   * @param value the field value.
   * @throws InvalidDataException if the data is invalid.
   */
  private static void validateField(
      RecordImpl schemaRecord,
      int recordIndex,
      FieldImpl schemaField,
      int fieldIndex,
      String value) throws InvalidDataException {

    try {
      // The normalised value is discarded. This only checks the value, and the stored string is
      // not changed.
      schemaField.normalize(value);
    }
    catch (SchemaViolationException ex) {
      // A schema violation is reported as InvalidDataException naming the record occurrence and
      // field occurrence.
      throw new InvalidDataException(
          "Invalid value for field '" +
          schemaRecord.getName()
          + "(" + recordIndex + ")."
          + schemaField.getName()
          + "(" + fieldIndex + ")'");
    }
  }

  private final List<List<String>> theModel;
}
