package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.MFieldImpl;
import com.dortaria.diffusion.data.metadata.MRecordImpl;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used to define a record that optionally includes metadata.
 * 
 * A record is essentially a collection of strings and can be built to include
 * metadata. This implements a very limited and reduced set of record-specific
 * functions as a way of reading, building and manipulating record-delimited
 * data that is useful prior to encoding to a message, when the records will
 * typically be manipulated using the methods in the Message class.
 */
public final class Record implements Serializable {
	// //////////////////////
	// Constants & Members //
	// //////////////////////

	/**
	 * serialversionuid.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fields array.
	 */
	private ArrayList<Object> theFields = new ArrayList<Object>();

	/**
	 * Metadata.
	 */
	private MRecordImpl theMetadata = null;

	// ///////////////
	// Constructor //
	// ///////////////

	/**
	 * Create an instance of a record and optionally add a list of strings. If
	 * metadata is provided - validation will be performed based on the metadata
	 * definition.
	 * 
	 * @see #addField
	 * @param metadata
	 *            The metadata to use if validation required - null for no
	 *            metadata
	 * @param fields
	 *            The string array to add
	 * @throws MessageException
	 */
	public Record(MRecord metadata, String... fields) throws MessageException {
		// With metadata, validation failures propagate to the caller. Without it, addFields cannot
		// throw, because theMetadata is still null at this point.
		if (metadata != null) {
			setMetadata(metadata, fields);
		} else {
			try {
				addFields(fields);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Create an instance of a record and optionally add a list of strings
	 * 
	 * @see #addField
	 * @param fields
	 *            The string array to add
	 */
	public Record(String... fields) {
		try {
			addFields(fields);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Initialise for running with metadata
	 * 
	 * @param metadata
	 *            The metadata to apply
	 * @param fields
	 *            The fields to apply the metadata to (can be null)
	 * @throws MessageException
	 */
	private void setMetadata(MRecord metadata, String... fields)
			throws MessageException {
		// Only RECORD-typed metadata is accepted.
		if (metadata.getMessage().getTopicDataType() != TopicDataType.RECORD) {
			throw new MessageException("Metadata is not of type "
					+ TopicDataType.RECORD);
		}

		// Message-level metadata is accepted only if it holds exactly one record, which is then
		// used as the record metadata.
		if (metadata.isMessage()) {
			MMessage message = (MMessage) metadata;

			if (message.childCount() != 1) {
				throw new MessageException("Specified message metadata has "
						+ message.childCount()
						+ " records defined - must be 1");
			}

			theMetadata = (MRecordImpl) message.childNodes().get(0);
		} else {
			theMetadata = (MRecordImpl) metadata;
		}

		// A null or empty field array means every field starts at its default, not a validation
		// failure.
		if ((fields == null) || (fields.length == 0)) {
			initialiseToDefaults();
		} else {
			initialiseToFields(fields);
		}
	}

	/**
	 * Initialise to defaults
	 */
	private void initialiseToDefaults() {
		// Adds one entry per metadata field, in metadata order. A repeating field holds a List
		// filled to its minimum, all entries sharing the same default object. For example, minimum
		// 2 with default "0" gives ["0","0"].
		for (MNode fieldNode : theMetadata.childNodes()) {
			MField mField = (MField) fieldNode;
			Multiplicity multiplicity = mField.getMultiplicity();
			Object defaultValue = mField.getDefaultValue();

			if (multiplicity.isRepeating()) {
				// create a field with initial number of repeats
				int listSize = multiplicity.getMinimum();

				List<Object> list = new ArrayList<Object>(listSize);

				for (int i = 0; i < listSize; i++) {
					list.add(defaultValue);
				}

				theFields.add(list);
			} else {
				theFields.add(defaultValue);
			}
		}
	}

	/**
	 * Initialise and validate against metadata
	 * 
	 * @param fields
	 * @throws MessageException
	 */
	private void initialiseToFields(String... fields) throws MessageException {
		// Input strings are consumed strictly in order against the metadata fields. numberRequired
		// is a running total of minimums. For example, field A (min 1) then B (repeating, min 2)
		// needs at least 3 strings by the time B is reached.
		int fieldIndex = 0;

		int fieldCount = fields.length;
		int numberRequired = 0;
		for (MNode fieldNode : theMetadata.childNodes()) {
			MFieldImpl mField = (MFieldImpl) fieldNode;
			Multiplicity multiplicity = mField.getMultiplicity();

			numberRequired += multiplicity.getMinimum();
			// The cumulative check guarantees enough strings remain for every minimum read below.
			if (fieldCount < numberRequired) {
				throw new MessageException(
						fieldCount
								+ " fields received when metadata requires "
								+ numberRequired);
			}

			if (multiplicity.isRepeating()) {
				// parse and add to the list
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < multiplicity.getMinimum(); i++) {
					try {
						// Parse failures report the element position within the repeating field.
						list.add(mField.parse(fields[fieldIndex++]));
					} catch (Exception ex) {
						throw new MessageException("Unable to parse field "
								+ mField.getName() + "(" + i + ")");
					}
				}

				// a variable field takes all remaining values
				if (multiplicity.isVariable()) {
					// A variable field takes every remaining string, so any field defined after it
					// finds no input left and fails to parse.
					while (fieldIndex < fieldCount) {
						try {
							list.add(mField.parse(fields[fieldIndex++]));
						} catch (Exception ex) {
							throw new MessageException(
									"Unable to parse field "
											+ mField.getName() + "("
											+ list.size() + ")");
						}

						// The maximum is checked after each addition, so the error is raised as
						// soon as the list grows past it.
						if ((multiplicity.hasMaximum())
								&& (list.size() > multiplicity.getMaximum())) {
							throw new MessageException(
									"Too many entries supplied for final variable field "
											+ "- maximum of "
											+ multiplicity.getMaximum()
											+ " permitted");
						}
					}
				}

				theFields.add(list);
			} else {
				try {
					theFields.add(mField.parse(fields[fieldIndex++]));
				} catch (Exception ex) {
					throw new MessageException("Unable to parse field "
							+ mField.getName());
				}
			}
		}

		// Leftover strings that no field consumed are rejected.
		if (fieldCount > fieldIndex)
			throw new MessageException(fieldCount
					+ " fields received when metadata indicates only ?");
	}

	/**
	 * Get the metadata.
	 * 
	 * @return The metadata or null if not set.
	 */
	public MRecord getMetadata() {
		return theMetadata;
	}

	/**
	 * Add strings to a record. Each of these strings will become an individual
	 * field. If any of the strings are null - they are added as zero length
	 * strings.
	 * 
	 * @param fields
	 *            The string array to add
	 * @throws MessageException
	 */
	public void addFields(String... fields) throws MessageException {
		// Only records without metadata accept raw fields. A null array adds nothing, and null
		// elements are stored as empty strings.
		if (theMetadata != null) {
			throw new MessageException(
					"Can not add fields to a record with metadata");
		}

		if (fields != null) {
			for (String field : fields) {
				if (field != null) {
					theFields.add(field);
				} else {
					theFields.add("");
				}
			}
		}
	}

	/**
	 * Add a string to a record container
	 * 
	 * @param index
	 *            The position to add the field
	 * @param field
	 *            The string to add
	 * @throws MessageException
	 */
	public void addField(int index, String field) throws MessageException {
		if (theMetadata != null) {
			throw new MessageException(
					"Can not add fields to a record with metadata");
		}

		// An out-of-range index from the list is reported as a MessageException with the original
		// as cause.
		try {
			if (field != null) {
				theFields.add(index, field);
			} else {
				theFields.add(index, "");
			}
		} catch (Throwable ex) {
			throw new MessageException("Index out of bounds", ex);
		}
	}

	/**
	 * Remove a string from a record container
	 * 
	 * @param index
	 *            The position to remove
	 * @return The string at the (now removed) field
	 * @throws MessageException
	 */
	public String removeField(int index) throws MessageException {
		if (theMetadata != null)
			throw new MessageException(
					"Can not remove fields from a record with metadata");

		try {
			// Without metadata every entry is a String, because all the index-based add and set
			// methods store only Strings.
			return (String) theFields.remove(index);
		} catch (Throwable ex) {
			throw new MessageException("Index out of bounds", ex);
		}
	}

	/**
	 * Set a string in a record container
	 * 
	 * @param index
	 *            The position to set
	 * @param field
	 *            The new value
	 * @throws MessageException
	 */
	public void setField(int index, String field) throws MessageException {
		if (theMetadata != null)
			throw new MessageException(
					"Can not set value by absolute index within a record with metadata");

		try {
			if (field != null) {
				theFields.set(index, field);
			} else {
				theFields.set(index, "");
			}
		} catch (Throwable ex) {
			throw new MessageException("Index out of bounds", ex);
		}
	}

	/**
	 * Set a field in the record by name - the values will be parsed to the
	 * correct internal values representation according to the metadata.
	 * 
	 * @param name
	 *            The name of the field to set
	 * @param values
	 *            Null values (specified in the values array) will be set to the
	 *            default value for the field.
	 * @throws MessageException
	 */
	public void setField(String name, Object... values)
			throws MessageException {
		// Replaces the whole value of a named field. A null values array counts as no values. The
		// maximum is enforced before any parsing.
		int fieldIndex = getMetadataFieldIndex(name);
		MFieldImpl mField = getMetadataField(fieldIndex);
		Multiplicity multiplicity = mField.getMultiplicity();

		Object[] suppliedValues;
		if (values == null) {
			suppliedValues = new Object[0];
		} else {
			suppliedValues = values;
		}

		if ((multiplicity.hasMaximum())
				&& (suppliedValues.length > multiplicity.getMaximum())) {
			throw new MessageException("Too many values specified for " + name
					+ " maximum is " + multiplicity.getMaximum());
		}

		if (multiplicity.isSingle()) {
			// For a single field, no value or a null first value restores the initial default.
			// Values after the first are ignored.
			if ((suppliedValues.length == 0) || (suppliedValues[0] == null)) {
				theFields.set(fieldIndex, mField.getInitialDefaultValue());
			} else {
				try {
					theFields.set(fieldIndex, mField.parse(suppliedValues[0]));
				} catch (Exception ex) {
					throw new MessageException("Unable to parse value "
							+ suppliedValues[0] + " to "
							+ mField.getDataType());
				}
			}
		} else {
			List<Object> list = new ArrayList<Object>();
			for (Object suppliedValue : suppliedValues) {
				if (suppliedValue == null) {
					list.add(mField.getInitialDefaultValue());
				} else {
					try {
						list.add(mField.parse(suppliedValue));
					} catch (Exception ex) {
						throw new MessageException("Unable to parse value "
								+ suppliedValue + " to "
								+ mField.getDataType());
					}
				}
			}

			int minimum = multiplicity.getMinimum();
			// Repeating fields are padded to their minimum. For example, minimum 3 with two values
			// supplied leaves the third at the initial default.
			while (list.size() < minimum) {
				list.add(mField.getInitialDefaultValue());
			}

			theFields.set(fieldIndex, list);
		}
	}

	/**
	 * Set the value of a specific element of a repeating field in the record.
	 * The value will be parsed to the correct internal values representation
	 * according to the metadata.
	 * 
	 * @param name
	 *            The name of the field to set
	 * @param index
	 *            The index of the element to set. Indices are zero based.
	 * @param value
	 *            The value
	 * @throws MessageException
	 */
	public void setField(String name, int index, Object value)
			throws MessageException {
		int fieldIndex = getMetadataFieldIndex(name);
		MFieldImpl mField = getMetadataField(fieldIndex);

		if (index < 0) {
			throw new MessageException("Field " + name + " index " + index
					+ " is out of bounds");
		}

		Multiplicity multiplicity = mField.getMultiplicity();
		// repeating field
		if (!multiplicity.isRepeating()) {
			throw new MessageException("Unable to set field " + name
					+ " value with index as it is not a repeating field");
		}

		@SuppressWarnings("unchecked")
		List<Object> list = (List<Object>) theFields.get(fieldIndex);
		// The index must fall inside the current list. This method never grows a repeating field.
		if (index > (list.size() - 1)) {
			throw new MessageException("Field " + name + " index " + index
					+ " is out of bounds");
		}

		if (value != null) {
			try {
				list.set(index, mField.parse(value));
			} catch (Exception ex) {
				throw new MessageException("Unable to parse value " + value
						+ " to " + mField.getDataType());
			}
		} else {
			list.set(index, mField.getInitialDefaultValue());
		}
	}

	/**
	 * Return a string that is located in a specific position in a record
	 * collection.
	 * 
	 * If metadata has been set, then it will get the string value of the
	 * absolute field (traversing sub-fields if arrays are used)
	 * 
	 * @param index
	 *            The position to return a value from
	 * @return The requested string
	 * @throws MessageException
	 */
	public String getField(int index) throws MessageException {
		// Without metadata, the index is the stored position. With metadata, it counts flattened
		// values. For example, A, B=[x,y], C gives index 2 as y and index 3 as C.
		String field;

		if (theMetadata == null) {
			try {
				field = theFields.get(index).toString();
			} catch (Throwable ex) {
				throw new MessageException("Index out of bounds", ex);
			}
		} else {
			int fieldIndex = 0;

			for (Object ob : theFields) {
				if (ob instanceof List) {
					@SuppressWarnings("unchecked")
					List<Object> list = (List<Object>) ob;
					for (Object listField : list) {
						if (fieldIndex == index) {
							return listField.toString();
						}

						fieldIndex++;
					}
				} else {
					if (fieldIndex == index) {
						return ob.toString();
					}
					fieldIndex++;
				}
			}

			// Reached when the index is at or past the flattened field count.
			throw new MessageException("Index out of bounds");
		}

		return field;
	}

	/**
	 * Return a list of strings from a record
	 * 
	 * Note that the list returned will contain all the fields within the
	 * record, including repeating ones.
	 * 
	 * @return The list of strings
	 */
	public List<String> getFields() {
		// Repeating fields are flattened in place, so the result lines up with the indices used by
		// getField(int).
		List<String> fields = new ArrayList<String>();

		for (Object fieldValue : theFields) {
			if (fieldValue instanceof List) {
				// deal with multiple fields which are represented
				// with a list
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) fieldValue;
				for (Object fieldValue2 : list) {
					fields.add(fieldValue2.toString());
				}
			} else {
				fields.add(fieldValue.toString());
			}
		}

		return fields;
	}

	/**
	 * Get the mapped record fields value - this is the internal field values
	 * rather than the parsed string value.
	 * 
	 * Repeating fields are represented by a list of values.
	 * 
	 * @return The mapped field values
	 */
	public List<Object> getMappedFields() {
		// Repeating-field lists are copied, so changing the returned lists does not alter this
		// record. Single values are shared, not copied.
		List<Object> mappedFields = new ArrayList<Object>(theFields.size());
		for (Object fieldValue : theFields) {
			if (fieldValue instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) fieldValue;
				mappedFields.add(new ArrayList<Object>(list));
			} else {
				mappedFields.add(fieldValue);
			}
		}

		return mappedFields;
	}

	/**
	 * Get the string value of an individual field
	 * 
	 * @param name
	 *            The name of the field to get the value from
	 * @return The requested string
	 * @throws MessageException
	 */
	public String getField(String name) throws MessageException {
		int fieldIndex = getMetadataFieldIndex(name);
		MFieldImpl mField = getMetadataField(fieldIndex);

		// Only non-repeating fields can be read this way. Use getFieldValues or the indexed form
		// for repeating ones.
		if (mField.getMultiplicity().isRepeating()) {
			throw new MessageException(
					"Unable to get field value as it is a repeating field");
		}

		return theFields.get(fieldIndex).toString();
	}

	/**
	 * Get the string values into a list for a field entry for a field that can
	 * occur more than once. If the field does not occur more than once, the
	 * list will contain only one element.
	 * 
	 * @param name
	 *            The name of the field to get the value from
	 * @return The requested strings
	 * @throws MessageException
	 */
	public List<String> getFieldValues(String name) throws MessageException {
		int fieldIndex = getMetadataFieldIndex(name);
		MFieldImpl mField = getMetadataField(fieldIndex);

		List<String> values = new ArrayList<String>();
		if (mField.getMultiplicity().isRepeating()) {
			// it is a list of field values
			@SuppressWarnings("unchecked")
			List<Object> currentValues = (List<Object>) theFields
					.get(fieldIndex);

			for (Object currentValue : currentValues) {
				values.add(currentValue.toString());
			}
		} else {
			// A non-repeating field yields a one-element list.
			values.add(theFields.get(fieldIndex).toString());
		}

		return values;
	}

	/**
	 * Get the string value of a specific element of a repeating field.
	 * 
	 * @param name
	 *            The name of the field to get the value from
	 * @param index
	 *            The index from the array to get the value from. Indices are
	 *            zero based.
	 * @return The requested string
	 * @throws MessageException
	 */
	public String getField(String name, int index) throws MessageException {
		int fieldIndex = getMetadataFieldIndex(name);
		MFieldImpl mField = getMetadataField(fieldIndex);

		if (index < 0) {
			throw new MessageException("Index out of bounds");
		}

		Multiplicity multiplicity = mField.getMultiplicity();
		// repeating field
		if (!multiplicity.isRepeating()) {
			throw new MessageException(
					"Unable to get field value with index as it is not a repeating field");
		}

		@SuppressWarnings("unchecked")
		List<Object> list = (List<Object>) theFields.get(fieldIndex);
		if (index > (list.size() - 1)) {
			throw new MessageException("Index out of bounds");
		}

		return list.get(index).toString();
	}

	/**
	 * Get the field index for a named field within the metadata.
	 * 
	 * @param name
	 *            The name of the field to find
	 * @return The requested field index
	 * @throws MessageException
	 */
	private int getMetadataFieldIndex(String name) throws MessageException {
		if (theMetadata == null) {
			throw new MessageException(
					"Can not access field by name for a Record that has no metadata");
		}

		int fieldIndex = theMetadata.getChildIndex(name);
		// getChildIndex returns -1 when no field has this name.
		if (fieldIndex == -1) {
			throw new MessageException("No field with name of " + name
					+ " is defined in the Record metadata");
		}
		return fieldIndex;
	}

	/**
	 * Get the field at the specified index.
	 * 
	 * @param index
	 *            The index (or position) of the field to get
	 * @return The requested field
	 * @throws MessageException
	 */
	private MFieldImpl getMetadataField(int index) throws MessageException {
		try {
			return (MFieldImpl) theMetadata.getChild(index);
		} catch (Exception ex) {
			throw new MessageException("Unable to get field at index " + index,
					ex);
		}
	}

	/**
	 * Get how many fields are contained in the record
	 * <p>
	 * 
	 * If metadata has been set, then it will count the absolute field (i.e. it
	 * will count repeated fields individually)
	 * 
	 * @return The size of the record
	 */
	public int size() {
		// With metadata, each value of a repeating field counts separately. This matches
		// getFields().size().
		if (theMetadata == null) {
			return theFields.size();
		} else {
			int size = 0;

			for (Object fieldValue : theFields) {
				if (fieldValue instanceof List) {
					// count all the instances of a repeating field
					@SuppressWarnings("unchecked")
					List<Object> list = (List<Object>) fieldValue;
					size += list.size();
				} else {
					size++;
				}
			}

			return size;
		}
	}

	/**
	 * Returns the size in bytes of the record body with the default character
	 * set.
	 * 
	 * @return The size of the body in bytes
	 */
	public int sizeInBytes() {
		// Counts one byte per delimiter between fields, with none after the last. For example,
		// "ab" and "c" in a single-byte charset give 2 + 1 + 1 = 4.
		int size = 0;
		String charset = SystemProperties.getDefaultCharset();
		boolean delimiter = false;

		for (String field : getFields()) {
			if (delimiter) {
				size++;
			} else {
				delimiter = true;
			}
			try {
				size += field.getBytes(charset).length;
			} catch (Exception ex) {
				// A field that cannot be encoded adds no bytes, but its preceding delimiter has
				// already been counted.
				continue;
			}
		}

		return size;
	}

	/**
	 * Returns the size in bytes of the record body with a custom character set.
	 * 
	 * @param charset
	 *            The character set to use when calculating the body size
	 * @return The size of the body in bytes
	 * @throws UnsupportedEncodingException
	 */
	public int sizeInBytes(String charset) throws UnsupportedEncodingException {
		// Same count as above, except an unsupported charset throws instead of skipping the field.
		int size = 0;
		boolean delimiter = false;

		for (String field : getFields()) {
			if (delimiter) {
				size++;
			} else {
				delimiter = true;
			}

			size += field.getBytes(charset).length;
		}

		return size;
	}

	/**
	 * Returns the size in characters of the record body.
	 * 
	 * @return The size of the body in characters
	 */
	public int sizeInChars() {
		// Counts Java chars (UTF-16 units) plus one per delimiter between fields.
		int size = 0;
		boolean delimiter = false;

		for (String field : getFields()) {
			if (delimiter) {
				size++;
			} else {
				delimiter = true;
			}

			size += field.length();
		}

		return size;
	}

	/**
	 * String representation of the record's fields
	 * 
	 * @return string representation of the record's fields
	 */
	@Override
	public String toString() {
		// Uses the visible marker "<FD>" between fields rather than FIELD_DELIMITER, so this
		// output is not the message body form.
		StringBuilder sb = new StringBuilder();
		boolean delimiter = false;
		for (String field : getFields()) {
			if (delimiter) {
				sb.append("<FD>");
			} else {
				delimiter = true;
			}
			sb.append(field);
		}

		return sb.toString();
	}
}
