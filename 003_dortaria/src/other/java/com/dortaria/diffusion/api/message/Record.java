package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.config.ConfigManager;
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
import java.util.Collection;
import java.util.List;

/**
 * Represents a Diffusion record, which is a collection of fields.
 * 
 * A {@code Record} can be constructed with or without associated metadata.<br>
 * <br>
 * 
 * If a record is constructed with metadata, fields defined in the metadata can
 * be accessed by name.
 * 
 * Except in the case of repeating fields (see below), fields are always stored
 * and indexed according to the defined metadata.<br>
 * <br>
 * 
 * The number of fields assigned to a record constructed with metadata is
 * therefore always the same with unsupplied fields set to their default values.
 * Repeating fields can be set by a single call using data array objects or by
 * appending to an existing field one potential data element at a time.<br>
 * <br>
 * 
 * Every non-repeating field is represented by a single value in its native data
 * format.
 * 
 * Every repeating field is represented by a {@code List} containing a list of
 * zero or more values in its native data format.
 * 
 * If a record is constructed without metadata, the geometry of the record is
 * fluid to suit the needs of the user.
 * 
 * As there is no context available to the record, all values must be set using
 * <code>String</code> index based methods, with no imposed or enforced
 * restrictions.
 */
public class Record implements Serializable {

	/**
	 * Fixed serial version; changing it stops previously serialized records from deserializing.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Without metadata every entry is a String. With metadata, entries follow the metadata fields
	 * in order: a List for a repeating field and a parsed value otherwise. Positions from
	 * getMetadataFieldIndex are used directly as indexes here.
	 */
	private ArrayList<Object> theFields = new ArrayList<Object>();

	private MRecordImpl theMetadata = null;

	/**
	 * Constructs a record with metadata and assigns the optional supplied field
	 * values.
	 * 
	 * Constructing a record in this fashion will always calculate the initial
	 * number of fields as those defined by the metadata, rather than the passed
	 * array, and will supply defaults for those not specified.
	 * 
	 * Repeating fields will be filled accordingly and variable fields will only
	 * have their required minimum.
	 * 
	 * Failure to parse fields according to the supplied metadata, or a mismatch
	 * between the size of the supplied {@code fields} array and the defined
	 * metadata will cause a {@link MessageException} to be thrown.<br>
	 * <br>
	 * 
	 * Construct a record without metadata to ensure that all supplied fields
	 * are assigned.
	 * 
	 * @param aMetadata
	 *            The definition used to populate the {@code Record}.
	 * @param theFields
	 *            Optional array of fields to populate the {@code Record}
	 *            against the specified metadata.
	 * 
	 * @throws MessageException
	 */
	public Record(MRecord aMetadata, String... theFields)
			throws MessageException {
		// A null metadata argument gives a record without metadata, built from the supplied
		// strings as they are.
		if (aMetadata != null) {
			setMetadata(aMetadata, theFields);
		} else {
			try {
				// addFields only throws when metadata is set, which it is not here.
				addFields(theFields);
			} catch (Exception anEx) {
				anEx.printStackTrace();
			}
		}
	}

	/**
	 * Constructs a record without metadata using the supplied array as
	 * individual fields.
	 * 
	 * Adding fields to a record created in this fashion is always available
	 * through {@link #addFields(String...)}.
	 * 
	 * @param theFields
	 *            A string array containing the initial values to use as
	 *            individual fields for this record.
	 */
	public Record(String... theFields) {
		try {
			addFields(theFields);
		} catch (Exception anEx) {
			anEx.printStackTrace();
		}
	}

	private void setMetadata(MRecord someMetadata, String... theFields)
			throws MessageException {
		// Only RECORD-typed metadata is accepted. This is checked on the owning message before
		// deciding whether the node is a message or a record.
		if (someMetadata.getMessage().getTopicDataType() != TopicDataType.RECORD) {
			throw new MessageException("Metadata is not of type "
					+ TopicDataType.RECORD);
		} else if (someMetadata.isMessage()) {
			// If we received a message metadata, use the first record from it
			MMessage mMessage = (MMessage) someMetadata;

			// A message definition stands in for its record only when it has exactly one record;
			// zero or several are rejected.
			if (mMessage.childCount() != 1) {
				throw new MessageException(
						"Specified message metadata has "
								+ mMessage.childCount()
								+ " records defined - must be 1");
			}

			theMetadata = (MRecordImpl) mMessage.childNodes().get(0);
		} else {
			theMetadata = (MRecordImpl) someMetadata;
		}

		// Null or empty values mean defaults. Any supplied values must then satisfy the metadata
		// in full.
		if (theFields == null || theFields.length == 0) {
			initialiseToDefaults();
		} else {
			initialiseToFields(theFields);
		}
	}

	/**
	 * Each repeating field starts with its minimum count of the default value, every slot holding
	 * the same default object. A minimum of zero gives an empty list.
	 */
	private void initialiseToDefaults() {
		for (MNode aFieldNode : theMetadata.childNodes()) {
			MField aMField = (MField) aFieldNode;
			Multiplicity aMultiplicity = aMField.getMultiplicity();
			Object aDefaultValue = aMField.getDefaultValue();

			if (aMultiplicity.isRepeating()) {
				int aListSize = aMultiplicity.getMinimum();
				List<Object> aList = new ArrayList<Object>(aListSize);

				for (int i = 0; i < aListSize; i++) {
					aList.add(aDefaultValue);
				}

				theFields.add(aList);
			} else {
				theFields.add(aDefaultValue);
			}
		}
	}

	/**
	 * The parameter shadows the field: inputs are read from theFields and results are stored
	 * through this.theFields. Inputs are consumed left to right in metadata order.
	 */
	private void initialiseToFields(String... theFields)
			throws MessageException {
		int aFieldIndex = 0;
		int aFieldCount = theFields.length;
		int aNumberRequired = 0;

		for (MNode aFieldNode : theMetadata.childNodes()) {
			MFieldImpl aMField = (MFieldImpl) aFieldNode;
			Multiplicity aMultiplicity = aMField.getMultiplicity();
			// Minimums accumulate, so each field checks that enough inputs exist for itself and
			// all fields before it. For minimums 1, 2 and 1, three inputs pass the second check
			// (3) but fail the third (4).
			aNumberRequired = aNumberRequired + aMultiplicity.getMinimum();

			if (aFieldCount < aNumberRequired) {
				throw new MessageException(aFieldCount
						+ " fields received when metadata requires "
						+ (aNumberRequired));
			}

			if (aMultiplicity.isRepeating()) {
				List<Object> aList = new ArrayList<Object>();

				for (int aMCount = 0; aMCount < aMultiplicity.getMinimum(); aMCount++) {
					try {
						aList.add(aMField.parse(theFields[aFieldIndex]));
						aFieldIndex++;
					} catch (Exception anEx) {
						throw new MessageException("Unable to parse field "
								+ aMField.getName() + "(" + (aMCount) + ")");
					}
				}

				// A variable field takes every remaining input, so later fields receive none. The
				// maximum also counts the minimum entries already parsed into the list.
				if (aMultiplicity.isVariable()) {
					// Deal with variable array
					for (; aFieldIndex < aFieldCount; aFieldIndex++) {
						// Parse it
						try {
							aList.add(aMField.parse(theFields[aFieldIndex]));
						} catch (Exception anEx) {
							throw new MessageException("Unable to parse field "
									+ aMField.getName() + "(" + (aList.size())
									+ ")");
						}

						if (aMultiplicity.hasMaximum()
								&& aList.size() > aMultiplicity.getMaximum()) {
							throw new MessageException(
									"Too many entries supplied for final variable field - maximum of "
											+ aMultiplicity.getMaximum()
											+ " permitted");
						}
					}
				}

				this.theFields.add(aList);
			} else if (aMultiplicity.isFixed() || aFieldIndex < aFieldCount) {
				try {
					this.theFields.add(aMField.parse(theFields[aFieldIndex]));
					aFieldIndex++;
				} catch (Exception anEx) {
					throw new MessageException("Unable to parse field "
							+ aMField.getName(), anEx);
				}
			} else {
				// Field is optional, none supplied, use its default
				this.theFields.add(aMField.getDefaultValue());
			}
		}

		// Inputs left over after every field is parsed are rejected rather than dropped.
		if (aFieldCount > aFieldIndex) {
			throw new MessageException(aFieldCount
					+ " fields received when metadata indicates only "
					+ aFieldIndex);
		}
	}

	public final MRecord getMetadata() {
		return theMetadata;
	}

	/**
	 * 
	 * @param theFields
	 * @throws MessageException
	 */
	public final void addFields(String... theFields) throws MessageException {
		// Fields can be added only to records without metadata, where values are plain strings.
		if (this.theMetadata != null) {
			throw new MessageException(
					"Can not add fields to a record with metadata");
		}

		if (theFields != null) {
			for (String aField : theFields) {
				// Null values become empty strings, so stored entries are never null. A null array
				// adds nothing.
				if (aField != null)
					this.theFields.add(aField);
				else {
					this.theFields.add("");
				}
			}
		}
	}

	/**
	 * 
	 * @param theFields
	 * @throws MessageException
	 */
	public final void addFields(Collection<?> theFields)
			throws MessageException {
		if (this.theMetadata != null) {
			throw new MessageException(
					"Can not add fields to a record with metadata");
		}

		if (theFields != null) {
			for (Object aField : theFields) {
				// Each element is stored in its toString form; null becomes an empty string.
				if (aField != null)
					this.theFields.add(aField.toString());
				else {
					this.theFields.add("");
				}
			}
		}
	}

	/**
	 * 
	 * @param anIndex
	 * @param aField
	 * @throws MessageException
	 */
	public final void addField(int anIndex, String aField)
			throws MessageException {
		if (this.theMetadata != null) {
			throw new MessageException(
					"Can not add fields to a record with metadata");
		}

		// Valid positions run from 0 to size inclusive. An out-of-range index surfaces as
		// MessageException.
		try {
			if (aField != null)
				theFields.add(anIndex, aField);
			else {
				theFields.add(anIndex, "");
			}
		} catch (Throwable aThrowable) {
			throw new MessageException("Index out of bounds", aThrowable);
		}
	}

	/**
	 * 
	 * @param anIndex
	 * @throws MessageException
	 * @return
	 */
	public final String removeField(int anIndex) throws MessageException {
		if (this.theMetadata != null) {
			throw new MessageException(
					"Can not remove fields from a record with metadata");
		}

		try {
			// The cast holds because only strings are stored without metadata.
			return (String) this.theFields.remove(anIndex);
		} catch (Throwable aThrowable) {
			throw new MessageException("Index out of bounds", aThrowable);
		}
	}

	/**
	 * 
	 * @param anIndex
	 * @param theValue
	 * @throws MessageException
	 */
	public final void setField(int anIndex, String theValue)
			throws MessageException {
		if (this.theMetadata != null) {
			throw new MessageException(
					"Can not set value by absolute index within a record with metadata");
		}

		// The index must already exist (0 to size - 1). Null stores an empty string.
		try {
			if (theValue != null)
				theFields.set(anIndex, theValue);
			else {
				theFields.set(anIndex, "");
			}
		} catch (Throwable aThrowable) {
			throw new MessageException("Index out of bounds", aThrowable);
		}
	}

	/**
	 * 
	 * @param aFieldName
	 * @param theValues
	 * @throws MessageException
	 */
	public final void setField(String aFieldName, Object... theValues)
			throws MessageException {
		int aFieldIndex = getMetadataFieldIndex(aFieldName);
		MFieldImpl aMField = getMetadataField(aFieldIndex);
		Multiplicity aFieldMultiplicity = aMField.getMultiplicity();
		Object[] aValuesArray = theValues;

		// Null varargs count as no values, which resets the field to its defaults.
		if (theValues == null) {
			aValuesArray = new Object[0];
		}

		// The maximum is checked before any parsing, so an over-long call changes nothing.
		if (aFieldMultiplicity.hasMaximum()
				&& aValuesArray.length > aFieldMultiplicity.getMaximum()) {
			throw new MessageException(
					"Too many values specified for " + aFieldName
							+ ", maximum is "
							+ aFieldMultiplicity.getMaximum());
		}

		// A single field keeps only the first value. Null or no value restores the initial
		// default.
		if (aFieldMultiplicity.isSingle()) {
			// Single valued field
			if (aValuesArray.length == 0 || aValuesArray[0] == null) {
				// Set null or default value
				theFields.set(aFieldIndex, aMField.getInitialDefaultValue());
			} else {
				try {
					theFields.set(aFieldIndex, aMField.parse(aValuesArray[0]));
				} catch (Exception anEx) {
					throw new MessageException("Unable to parse value "
							+ aValuesArray[0] + " to " + aMField.getDataType());
				}
			}
		} else {
			// Repeating field - every supplied value is stored, with the
			// default used for null values
			List<Object> aValueList = new ArrayList<Object>();

			for (Object aValue : aValuesArray) {
				if (aValue == null) {
					aValueList.add(aMField.getInitialDefaultValue());
				} else {
					try {
						aValueList.add(aMField.parse(aValue));
					} catch (Exception anEx) {
						throw new MessageException("Unable to parse value "
								+ aValue + " to "
								+ aMField.getDataType());
					}
				}
			}

			// Add on required defaults where needed (do after for fixed-size
			// field)
			int aFieldMinCount = aFieldMultiplicity.getMinimum();

			// Padding to the minimum happens after parsing. With a minimum of 3 and two values
			// supplied, those two are stored and then one default.
			while (aValueList.size() < aFieldMinCount) {
				aValueList.add(aMField.getInitialDefaultValue());
			}

			// The new list replaces the old one, so earlier entries are discarded.
			theFields.set(aFieldIndex, aValueList);
		}

	}

	/**
	 * 
	 * @param aFieldName
	 * @param theValues
	 * @throws MessageException
	 */
	public final void setFieldValues(String aFieldName, Collection<?> theValues)
			throws MessageException {
		if (theValues == null) {
			// A null collection resets the field, the same as passing no values.
			setField(aFieldName);
		} else {
			setField(aFieldName, theValues.toArray());
		}
	}

	/**
	 * 
	 * @param aFieldName
	 * @param theValues
	 * @throws MessageException
	 */
	public final int appendToField(String aFieldName, Object... theValues)
			throws MessageException {
		int aFieldIndex = getMetadataFieldIndex(aFieldName);
		MFieldImpl aMField = getMetadataField(aFieldIndex);
		Multiplicity aFieldMultiplicity = aMField.getMultiplicity();

		// Only repeating fields can grow. Their entry is always a List, which makes the cast below
		// hold.
		if (aFieldMultiplicity.isSingle()) {
			throw new MessageException(
					"Can not append values to a single multiplicity field");
		}

		// Can now assume list existing field due to it having repeating
		// multiplicity
		@SuppressWarnings("unchecked")
		List<Object> aValueList = (List<Object>) theFields.get(aFieldIndex);
		int aCurrentSize = aValueList.size();

		// Passing no values returns the current size without the maximum check. With 2 stored
		// values, 3 new ones and a maximum of 4, the call fails before anything is appended.
		if (theValues == null || theValues.length == 0) {
			return aCurrentSize;
		} else if (aFieldMultiplicity.hasMaximum()
				&& (theValues.length + aCurrentSize) > aFieldMultiplicity
						.getMaximum()) {
			throw new MessageException(
					"Too many values specified for " + aFieldName
							+ ", maximum is "
							+ aFieldMultiplicity.getMaximum());
		}

		// Can now assume all values fit and that parsing them will add one to
		// the list for each, into the
		// correct index for the metadata accepted max sized repeating field (0
		// to max -1)
		for (Object aValue : theValues) {
			// A parse failure part way leaves the values already appended by this call in the
			// list.
			if (aValue == null) {
				aValueList.add(aMField.getInitialDefaultValue());
			} else {
				try {
					aValueList.add(aMField.parse(aValue));
				} catch (Exception anEx) {
					throw new MessageException("Unable to parse value "
							+ aValue + " to " + aMField.getDataType());
				}
			}
		}

		// Returns the new entry count.
		return aValueList.size();
	}

	/**
	 * 
	 * @param aFieldName
	 * @param theValues
	 * @throws MessageException
	 */
	public final int appendToField(String aFieldName, Collection<?> theValues)
			throws MessageException {
		if (theValues == null) {
			// A null collection appends nothing and returns the current size.
			return appendToField(aFieldName);
		} else {
			return appendToField(aFieldName, theValues.toArray());
		}
	}

	/**
	 * 
	 * @param aFieldName
	 * @param anIndex
	 * @param aValue
	 * @throws MessageException
	 */
	public final void setField(String aFieldName, int anIndex, Object aValue)
			throws MessageException {
		int aFieldIndex = getMetadataFieldIndex(aFieldName);
		MFieldImpl aMField = getMetadataField(aFieldIndex);

		if (anIndex < 0) {
			throw new MessageException("Field " + aFieldName
					+ " index " + anIndex + " is out of bounds");
		}

		Multiplicity aFieldMultiplicity = aMField.getMultiplicity();

		if (!aFieldMultiplicity.isRepeating()) {
			throw new MessageException("Unable to set field " + aFieldName
					+ " value with index as it is not "
					+ "a repeating field");
		}

		// Can now assume list existing field due to it having repeating
		// multiplicity
		@SuppressWarnings("unchecked")
		List<Object> aValueList = (List<Object>) theFields.get(aFieldIndex);

		// Only existing entries can be replaced; this never extends the list, which is
		// appendToField's job.
		if (anIndex > aValueList.size() - 1) {
			throw new MessageException("Field " + aFieldName
					+ " index " + anIndex + " is out of bounds");
		}

		if (aValue != null) {
			try {
				aValueList.set(anIndex, aMField.parse(aValue));
			} catch (Exception anEx) {
				throw new MessageException("Unable to parse value " + aValue
						+ " to " + aMField.getDataType());
			}
		} else {
			aValueList.set(anIndex, aMField.getInitialDefaultValue());
		}

		return;
	}

	/**
	 * 
	 * @param aFieldIndex
	 * @return
	 * @throws MessageException
	 */
	public final String getField(int aFieldIndex) throws MessageException {
		// Without metadata the index is the storage position.
		if (theMetadata == null) {
			try {
				return theFields.get(aFieldIndex).toString();
			} catch (Throwable aThrowable) {
				throw new MessageException("Index out of bounds", aThrowable);
			}
		} else {
			// Flatten
			int anIndex = 0;

			// With metadata the index counts repeating entries individually, in the same order as
			// getFields. For [a, [b, c], d], index 2 is c and index 3 is d.
			for (Object aField : theFields) {
				if (aField instanceof List<?>) {
					List<?> aList = (List<?>) aField;

					for (Object anEntry : aList) {
						if (anIndex == aFieldIndex) {
							return anEntry.toString();
						}

						anIndex++;
					}
				} else {
					if (anIndex == aFieldIndex) {
						return aField.toString();
					}

					anIndex++;
				}
			}
		}

		// If we got here, out of bounds
		throw new MessageException("Index out of bounds");
	}

	/**
	 * Returns the field list as a list of strings.
	 * 
	 * For list fields (repeating fields) the values are added in-line rather
	 * than having a list within a list (use
	 * {@link Record#getMappedFields()} if you require correctly mapped fields).
	 * 
	 * @return
	 */
	public final List<String> getFields() {
		List<String> aFieldList = new ArrayList<String>();

		// Repeating values are inlined, so the result has size() entries and matches getField(int)
		// indexing.
		for (Object aField : theFields) {
			if (aField instanceof List<?>) {
				List<?> aList = (List<?>) aField;

				for (Object anEntry : aList) {
					aFieldList.add(anEntry.toString());
				}
			} else {
				aFieldList.add(aField.toString());
			}
		}

		return aFieldList;
	}

	/**
	 * 
	 * @return
	 */
	public final List<Object> getMappedFields() {
		List<Object> aFields = new ArrayList<Object>(theFields.size());

		for (Object aFieldValue : theFields) {
			if (aFieldValue instanceof List<?>) {
				// Each repeating list is copied, so changing the returned lists leaves the record
				// unchanged. The values themselves are shared.
				aFields.add(new ArrayList<Object>((List<?>) aFieldValue));
			} else {
				aFields.add(aFieldValue);
			}
		}

		return aFields;
	}

	/**
	 * 
	 * @param aFieldName
	 * @return
	 * @throws MessageException
	 */
	public final String getField(String aFieldName) throws MessageException {
		int aFieldIndex = getMetadataFieldIndex(aFieldName);
		MFieldImpl aMField = getMetadataField(aFieldIndex);
		Multiplicity aFieldMultiplicity = aMField.getMultiplicity();

		// Repeating fields must be read with getFieldValues or getField(name, index).
		if (aFieldMultiplicity.isRepeating()) {
			throw new MessageException(
					"Unable to get field value as it is a repeating field");
		} else {
			return theFields.get(aFieldIndex).toString();
		}
	}

	/**
	 * 
	 * @param aFieldName
	 * @return
	 * @throws MessageException
	 */
	public final List<String> getFieldValues(String aFieldName)
			throws MessageException {
		int aFieldIndex = getMetadataFieldIndex(aFieldName);
		MFieldImpl aMField = getMetadataField(aFieldIndex);
		List<String> aValues = new ArrayList<String>();

		// A single field yields a one-element list, so callers need not check multiplicity.
		if (aMField.getMultiplicity().isRepeating()) {
			@SuppressWarnings("unchecked")
			List<Object> aValueList = (List<Object>) theFields.get(aFieldIndex);

			for (Object aValue : aValueList) {
				aValues.add(aValue.toString());
			}
		} else {
			aValues.add(theFields.get(aFieldIndex).toString());
		}

		return aValues;
	}

	/**
	 * 
	 * @param aFieldName
	 * @param anIndex
	 * @return
	 * @throws MessageException
	 */
	public final String getField(String aFieldName, int anIndex)
			throws MessageException {
		int aFieldIndex = getMetadataFieldIndex(aFieldName);
		MFieldImpl aMField = getMetadataField(aFieldIndex);

		if (anIndex < 0) {
			throw new MessageException("Index out of bounds");
		}

		Multiplicity aFieldMultiplicity = aMField.getMultiplicity();

		if (!aFieldMultiplicity.isRepeating()) {
			throw new MessageException(
					"Unable to get field value with index as it is not a repeating field");
		}

		@SuppressWarnings("unchecked")
		List<Object> aValueList = (List<Object>) theFields.get(aFieldIndex);

		// The index must be below the current entry count. Values are returned through toString.
		if (anIndex > aValueList.size() - 1) {
			throw new MessageException("Index out of bounds");
		}

		return aValueList.get(anIndex).toString();
	}

	/**
	 * Gets the index of the named field using metadata.
	 * 
	 * @param aFieldName
	 * @return
	 * @throws MessageException
	 */
	private int getMetadataFieldIndex(String aFieldName)
			throws MessageException {
		if (theMetadata == null) {
			throw new MessageException(
					"Can not access field by name for a Record that has no metadata");
		} else {
			// getChildIndex returns -1 for an unknown name.
			int aFieldIndex = theMetadata.getChildIndex(aFieldName);

			if (aFieldIndex == -1) {
				throw new MessageException("No field with name of "
						+ aFieldName + " is defined in the Record metadata");
			} else {
				return aFieldIndex;
			}
		}
	}

	/**
	 * 
	 * @param anIndex
	 * @return
	 * @throws MessageException
	 */
	private MFieldImpl getMetadataField(int anIndex) throws MessageException {
		// Any failure, including a missing child, surfaces as MessageException.
		try {
			return (MFieldImpl) theMetadata.getChild(anIndex);
		} catch (Exception anEx) {
			throw new MessageException("Unable to get field at index "
					+ anIndex, anEx);
		}
	}

	/**
	 * 
	 * @return
	 */
	public final int size() {
		// With metadata each repeating entry counts separately, matching getFields().size().
		if (theMetadata == null) {
			return theFields.size();
		} else {
			// Special size calculation to allow for list size rather than just 1
			int aSize = 0;

			for (Object aFieldValue : theFields) {
				if (aFieldValue instanceof List<?>) {
					aSize = aSize + ((List<?>) aFieldValue).size();
				} else {
					aSize++;
				}
			}

			return aSize;
		}
	}

	/**
	 * Returns the size of the record in bytes using the system configured
	 * character set encoding.
	 * 
	 * @see #sizeInBytes(String)
	 * @return the size of this record in bytes when using the configured
	 *         character set.
	 */
	public final int sizeInBytes() {
		int aSize = 0;
		// The charset is read from the global configuration on every call.
		String aCharset = ConfigManager.getConfig().getCharset();
		boolean aDelim = false;

		// Counts one byte per separator between fields. Fields "ab" and "c" in UTF-8 give 2 + 1 +
		// 1 = 4; an empty record gives 0.
		for (String aField : getFields()) {
			if (aDelim) {
				aSize++;
			} else {
				aDelim = true;
			}

			try {
				aSize = aSize + aField.getBytes(aCharset).length;
			} catch (Exception anEx) {
				// Fields that cannot be encoded are not counted
			}
		}

		return aSize;
	}

	/**
	 * Returns the size of the record in bytes using the given
	 * <code>charset</code>.
	 * 
	 * @param charset
	 *            The character set used to encode the record to bytes.
	 * @see #sizeInBytes()
	 * @throws UnsupportedEncodingException
	 *             if the given <code>charset</code> is not available in the
	 *             platform.
	 * @return the size of this record in bytes when using the given
	 *         <code>charset</code>.
	 */
	public final int sizeInBytes(String charset)
			throws UnsupportedEncodingException {
		int aSize = 0;
		boolean aDelim = false;

		for (String aField : getFields()) {
			if (aDelim) {
				aSize++;
			} else {
				aDelim = true;
			}

			// Unlike sizeInBytes(), an unsupported charset is thrown rather than skipped.
			aSize = aSize + aField.getBytes(charset).length;
		}

		return aSize;
	}

	/**
	 * 
	 * @return
	 */
	public final int sizeInChars() {
		int aSize = 0;
		boolean aDelim = false;

		// Counts chars plus one per separator between fields; "ab" and "c" give 4.
		for (String aField : getFields()) {
			if (aDelim) {
				aSize++;
			} else {
				aDelim = true;
			}

			aSize = aSize + aField.length();
		}

		return aSize;
	}

	@Override
	public String toString() {
		StringBuilder aBuffer = new StringBuilder();
		boolean aDelim = false;

		// This is a display form only. Separators show as <FD>, and a field equal to
		// EMPTY_FIELD_STRING shows as <EF>.
		for (String aField : getFields()) {
			if (aDelim) {
				aBuffer.append("<FD>");
			} else {
				aDelim = true;
			}

			if (Message.EMPTY_FIELD_STRING.equals(aField)) {
				aBuffer.append("<EF>");
			} else {
				aBuffer.append(aField);
			}
		}

		return aBuffer.toString();
	}
}
