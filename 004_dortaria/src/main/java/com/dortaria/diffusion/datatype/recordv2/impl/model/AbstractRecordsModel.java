package com.dortaria.diffusion.datatype.recordv2.impl.model;

import com.dortaria.diffusion.datatype.recordv2.Records;
import com.dortaria.diffusion.datatype.recordv2.impl.RecordsImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.RecordsWriter;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.FieldImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.RecordImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaImpl;
import com.dortaria.diffusion.datatype.recordv2.model.RecordsModel;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.List;

/**
 * Base class for local representation of the data structure.
 */
public abstract class AbstractRecordsModel implements RecordsModel {

  /**
   * Constructor.
   *
   * @param schema the {@link SchemaImpl}.
   */
  public AbstractRecordsModel(SchemaImpl schema) {
    // The schema is fixed for the life of the model. Every record and field lookup resolves names
    // and relative indexes against it.
    theSchema = schema;
  }

  /**
   * Return the model.
   * 
   * @return the model.
   */
  protected abstract List<List<String>> model();

  /**
   * Getter method.
   * 
   * @return the schema.
   */
  protected final SchemaImpl schema() {
    return theSchema;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Records asRecords() {
    // Serialises the current contents on every call. The result reflects the model at the time of
    // the call.
    return new RecordsImpl(theWriter.toByteArray(model()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String get(
      String recordName,
      int recordIndex,
      String fieldName,
      int fieldIndex) throws SchemaViolationException, IndexOutOfBoundsException {

    // The record is resolved before the field. A variable field's upper bound depends on the size
    // of that record occurrence's list.
    RecordImpl schemaRecord = schema().getRecord(recordName);
    List<String> record = getRecord(schemaRecord, recordIndex);

    FieldImpl schemaField = schemaRecord.getField(fieldName);
    int absoluteFieldIndex = resolveFieldIndex(schemaField, record, fieldIndex);

    return record.get(absoluteFieldIndex);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String get(
      final String key) throws
        SchemaViolationException,
        IndexOutOfBoundsException,
        IllegalArgumentException,
        NumberFormatException {

    // Example: "quote(2).price(1)" reads occurrence 1 of field "price" in occurrence 2 of record
    // "quote".
    Key parsedKey = parseKey(key);
    return get(parsedKey.recordName, parsedKey.recordIndex, parsedKey.fieldName, parsedKey.fieldIndex);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int recordCount(String recordName) throws SchemaViolationException {
    RecordImpl schemaRecord = schema().getRecord(recordName);

    if (schemaRecord.isVariable()) {
      // A variable record occupies the tail of the model from its start index. With start index 2
      // and model size 5 it has 3 occurrences.
      return model().size() - schemaRecord.getIndex();
    }
    // A record that is not variable always has exactly its minimum number of occurrences.
    return schemaRecord.getMin();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int fieldCount(
      String recordName,
      int recordIndex,
      String fieldName) throws SchemaViolationException, IndexOutOfBoundsException {

    RecordImpl schemaRecord = schema().getRecord(recordName);
    FieldImpl schemaField = schemaRecord.getField(fieldName);

    if (schemaField.isVariable()) {
      List<String> record = getRecord(schemaRecord, recordIndex);
      // A variable field runs to the end of its record list. With start index 3 and list size 7 it
      // has 4 occurrences.
      return record.size() - schemaField.getIndex();
    }
    return schemaField.getMin();
  }

  /**
   * Retrieve a specific record.
   *
   * @param schemaRecord the {@link RecordImpl} from the {@link SchemaImpl}.
   * @param index the index of the record to be retrieved. Must be non-negative.
   * @return the {@link List} of fields.
   * @throws IndexOutOfBoundsException if the index is out of bounds.
   */
  protected final List<String> getRecord(
      RecordImpl schemaRecord,
      int index) {

    List<List<String>> model = model();
    int absoluteRecordIndex = resolveRecordIndex(schemaRecord, model, index);
    return model.get(absoluteRecordIndex);
  }

  /**
   * Parse the input key to a key for {@link RecordsModelImpl}.
   *
   * @param key the key to be parsed.
   * @return the parsed {@link Key}.
   * @throws IllegalArgumentException for bad input.
   */
  protected final Key parseKey(String key) throws IllegalArgumentException {
    String fieldKey;

    String recordName;
    int recordIndex;
    // This splits only at the first '.'. Any further dots stay in the field part and become part
    // of the field name.
    String[] parts = key.split("\\.", 2);

    if (parts.length == 1) {
      // A key with no '.' refers to occurrence 0 of the first record in the schema. For example,
      // "price" means firstRecord(0).price(0).
      fieldKey = parts[0];
      RecordImpl record = theSchema.firstRecord();
      recordName = record.getName();
      recordIndex = 0;
    }
    else {
      // Only the record part is trimmed. Whitespace around the field part stays in the field name.
      Pair<String, Integer> keyParts = parseKeyPart(parts[0].trim());
      recordName = keyParts.getFirst();
      recordIndex = keyParts.getSecond();
      fieldKey = parts[1];
    }

    Pair<String, Integer> keyParts = parseKeyPart(fieldKey);
    return new Key(recordName, recordIndex, keyParts.getFirst(), keyParts.getSecond());
  }

  private static Pair<String, Integer> parseKeyPart(String keyPart) throws IllegalArgumentException, NumberFormatException {
    if (keyPart.length() == 0) {
      throw new IllegalArgumentException("No name specified");
    }

    // Cannot start with '('
    int openIndex = keyPart.indexOf('(');
    if (openIndex == -1) {
      // A part with no '(' means occurrence 0. "price" parses as ("price", 0).
      return Pair.of(keyPart, 0);
    }
    else if (openIndex == 0) {
      throw new IllegalArgumentException("No name specified");
    }

    int closeIndex = keyPart.indexOf(')');
    // This compares the first ')' with the first '('. So "a)b(1)" is rejected even though a later
    // ')' exists.
    if (closeIndex == -1 || closeIndex < openIndex) {
      throw new IllegalArgumentException("'(' found without closing ')'");
    }
    else if (closeIndex < keyPart.length() - 1) {
      throw new IllegalArgumentException("Characters found after closing ')'");
    }

    // A NumberFormatException is allowed to escape
    return Pair.of(
        keyPart.substring(0, openIndex),
        Integer.parseInt(keyPart.substring(openIndex + 1, closeIndex)));
  }

  /**
   * Given a {@link RecordImpl} from the {@link SchemaImpl}, resolve
   * the relative record index.
   *
   * @param record the {@link RecordImpl}.
   * @param records the {@link List} of {@link List} of fields.
   * @param index the index to be resolved.
   * @return the absolute index for retrieval in {@link RecordsModelImpl#get}.
   * @throws IndexOutOfBoundsException if the index is out of bounds.
   */
  static int
  resolveRecordIndex(RecordImpl record, List<List<String>> records, int index) {

    int actualIndex = record.getAbsoluteIndex(index);
    // Only the upper bound is checked here. On an empty list every index fails, because size - 1
    // is -1.
    if (actualIndex > records.size() - 1) {
      throw new IndexOutOfBoundsException(
          "Index '" + index + "' does not have a matching entry for variable occurrence record '" + record.getName());
    }
    return actualIndex;
  }

  /**
   * Given a {@link FieldImpl} from the {@link RecordImpl}, resolve
   * the relative field index.
   *
   * @param field the {@link FieldImpl}.
   * @param fields a {@link List} of fields.
   * @param index the index to be resolved.
   * @return the absolute index for retrieval from a fields {@link List}.
   * @throws IndexOutOfBoundsException if the index is out of bounds.
   */
  static int
  resolveFieldIndex(FieldImpl field, List<String> fields, int index) {

    int actualIndex = field.getAbsoluteIndex(index);
    // The bound is checked against this record occurrence's actual list. Fields the schema allows
    // but which have not been added are reported as out of bounds.
    if (actualIndex > fields.size() - 1) {
      throw new IndexOutOfBoundsException(
          "Index '" + index + "' does not have a matching entry for variable occurrence field '" + field.getName());
    }
    return actualIndex;
  }

  /**
   * Internal struct to hold key data.
   */
  static final class Key {
    final String recordName;
    final int recordIndex;
    final String fieldName;
    final int fieldIndex;

    private Key(
        String recordName,
        int recordIndex,
        String fieldName,
        int fieldIndex) {

      this.recordName = recordName;
      this.recordIndex = recordIndex;
      this.fieldName = fieldName;
      this.fieldIndex = fieldIndex;
    }
  }

  private final SchemaImpl theSchema;
  private final RecordsWriter theWriter = new RecordsWriter();
}
