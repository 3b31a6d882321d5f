package com.dortaria.diffusion.data.record;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.api.data.record.RecordTopicData;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.data.MasterTopicDataImpl;
import com.dortaria.diffusion.data.metadata.MFieldImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An instance of this class represents the Data held for a Topic of type Record
 *
 */
public final class RecordTopicDataImpl extends MasterTopicDataImpl implements RecordTopicData {

	/* The Metadata */
	private MRecordMessage theMetadata;
	
	/* Unmodifiable data for this Topic */
	private MessageData theData = null;
	
	/* Modifiable copy of the data */
	private MessageData theNewData = null;
	
	/* Holds any per-field differences (deltas) between old and new data */
	private MessageData theDelta = null; 
	
	/* Flag indicating if this update had differences */
	private boolean thisHasDifferences = false;
	
	/* The empty field value */
	private String theEmptyFieldValue = "";
	
	/**
	 * Constructor
	 * 
	 * @param metadata
	 * @throws APIException
	 */
	public RecordTopicDataImpl(MMessage metadata) throws APIException {
		if (metadata==null) {
			throw new APIException("No metadata specified");
		}
		if (metadata.getTopicDataType()!=TopicDataType.RECORD) {
			throw new APIException("Incompatible metadata type "+metadata.getTopicDataType());
		}
		// The data type was checked above. The cast relies on RECORD metadata being an
		// MRecordMessage.
		theMetadata = (MRecordMessage) metadata;
		theMetadata.checkForEmpties();
	}

	@Override
	public TopicDataType getType() {
		return TopicDataType.RECORD;
	}
	
	@Override
	public MMessage getMetadata() {
		return theMetadata;
	}
	
	@Override
	protected void prepareTopicData() throws APIException {
		getData();
	}

	/**
	 * Get the data for this Topic, creating it if not yet present.
	 * @return The data as a MessageData object
	 * @throws APIException
	 */
	private MessageData getData () throws APIException {
		if (theData == null) {
			// The data is created lazily on first use, which fixes the empty field value from then
			// on.
			theData = new MessageData (theMetadata, theEmptyFieldValue);
		}
		return theData;
	}
	
	@Override
	protected void initialiseSupport(TopicMessage message) throws APIException {
		// Initialising from a message replaces any data already held.
		theData = MessageData.parse(message,theMetadata,theEmptyFieldValue);
	}


	@Override
	public void initialise(Record record, int index) throws APIException {
		// A null record is ignored without error.
		if (record==null) {
			return;
		}
		MRecord mRecord = record.getMetadata();
		if (mRecord==null) {
			throw new APIException("Specified Record has no metadata");
		}
		
		// check for this record on the metadata
		mRecord = theMetadata.getRecord(mRecord.getName());
		if (mRecord==null) {
			throw new APIException("Data has no record called "+record.getMetadata().getName());
		}
		if (mRecord.getMultiplicity().isVariable()) {
			throw new APIException("Can not initialise variable multiplicity Record using this method");
		}
		
		// Key is Record name plus Record index
		RecordDataKey recordDataKey = new RecordDataKey(mRecord.getName(),index);
					
		// check for appropriate index
		if (index>=mRecord.getMultiplicity().getMaximum()) {
			throw new APIException ("Index out of bounds");
		}
		
		// check it's ok to initialise
		checkInitialiseAllowed();
		
		// Add the record to the data
		getData().put(recordDataKey,new RecordData(record,theEmptyFieldValue));
		
	}


	@Override
	public void initialise(Record... records) throws APIException {
		if (records==null || records.length==0) {
			return;
		}
		
		// The records are validated before the initialise check, so a bad list fails without that
		// check running.
		MRecord mRecord = validateRecordList(records);
		
		// check it's ok to initialise
		checkInitialiseAllowed();
		
		// OK here we know that the records supplied are all of one type, that their number is >= min and <= max
		MessageData newData = new MessageData (getData(),true);
		
		// Now we can add the supplied records to the topic
		int recordIndex = 0;
		for (Record record: records) {	
			// Key is Record name plus Record index
			RecordDataKey recordDataKey = new RecordDataKey(mRecord.getName(),recordIndex);	
			// Add the record
			newData.put(recordDataKey,new RecordData(record,theEmptyFieldValue));
			recordIndex++;
		}
		// The records are built on a copy and swapped in only after all of them succeed. An
		// exception in the loop leaves theData unchanged.
		theData = newData;
	}


	@Override
	public void initialise(Collection<Record> records) throws APIException {
		if (records==null) {
			return;
		}
		// An empty collection becomes an empty array, which the array overload ignores.
		initialise(records.toArray(new Record[0]));
	}


	/**
	 * Validate the supplied list of records
	 * @param records
	 * @return
	 */
	private MRecord validateRecordList (Record... records) throws APIException {
		// check for this record on the metadata
		MRecord mRecord = records[0].getMetadata();
		if (mRecord==null) {
			throw new APIException("First record specified has no metadata");
		}
		String metadataName = mRecord.getName();
		mRecord = theMetadata.getRecord(metadataName);
		if (mRecord==null) {
			throw new APIException("Record metadata does not match a Record type within the data");
		}
		
		Multiplicity multiplicity = mRecord.getMultiplicity();
		
		// check that the required number of records are supplied
		if (records.length < multiplicity.getMinimum()) {
			// The count must fall within the record's multiplicity. When there is no maximum, only
			// the minimum applies.
			throw new APIException(records.length+" occurrences of Record "+mRecord+" supplied when at least "+multiplicity.getMinimum()+" required");
		}
		if (multiplicity.hasMaximum() && records.length>multiplicity.getMaximum()) {
			// too many records supplied
			throw new APIException (records.length+" records specified but Metadata "+mRecord+" specifies a maximum of "+multiplicity.getMaximum());
		}
		// check that all records are similar
		for (int i=1; i<records.length; i++) {
			// Record 0 was already resolved above, so only the remaining records are checked
			// against its name.
			Record r = records[i];
			MRecord recordMetadata = r.getMetadata();
			if (recordMetadata==null) {
				throw new APIException ("Record "+i+" has no metadata");
			}
			if (!recordMetadata.getName().equals(metadataName)) {
				throw new APIException ("Record "+i+" Metadata "+recordMetadata.getName()+" does not match first record Metadata "+metadataName);
			}
		}
		return mRecord;
	}

	@Override
	public void populateTopicLoad(TopicMessage topicLoad) throws APIException {
		getData().writeToMessage(topicLoad);
	}

	
	/**
	 * This runs at the start of each update. The delta and the new state begin from the current
	 * data, and the diff methods write into them while theData stays as the base.
	 */
	@Override
	protected void startUpdateSupport() throws APIException {
		/* Create the delta state map */
		theDelta = new MessageData(theData,false); 
		
		/* Create the new state map */
		theNewData = new MessageData (theData,true);
		
		/* The notional update initially contains no differences */
		thisHasDifferences = false;
	}


	@Override
	protected boolean updateSupport(TopicMessage message) throws APIException {
		try {
			/* Parse the incoming data */
			MessageData updateData = MessageData.parse(message,theMetadata,theEmptyFieldValue); // does NOT update inside theData
			/* If the update was a proper delta, it may contain no differences */
			if (message.isDelta()) {
				/* Compare fields in the update to the base data and set in delta and result */
				if (theData.diff(updateData,theNewData,theDelta)) { 
					/* There are differences */
					thisHasDifferences = true;
					return true;
				}	
			}
			else {
				// not a delta - is handled as a total update
				theNewData = updateData;
				// A non-delta message replaces the whole state. The parsed data is both the new
				// state and the delta, and it always counts as changed.
				theDelta = updateData;
				thisHasDifferences = true;
				return true;
			}
		} 
		catch (Throwable ex) {
			throw new APIException ("Error in update of Topic Data",ex);
		}
		// A delta message with no differences leaves thisHasDifferences as it was.
		return false;
	}


	@Override
	protected void populateDeltaMessage(TopicMessage message) throws APIException {
		// When the update had no differences, nothing is written, and the message stays as the
		// caller passed it.
		if (thisHasDifferences) {
			theDelta.writeToMessage(message);
		}
	}


	@Override
	public boolean hasChanges() {
		// Once an update has failed, no changes are reported, even if earlier calls found
		// differences.
		if (hasUpdateErrors()) {
			return false;
		}
		return thisHasDifferences;
	}


	@Override
	protected boolean endUpdateSupport() {
		// The flag is captured before the reset so the caller learns whether the finished update
		// changed anything.
		boolean differences = thisHasDifferences;
		// Update the data
		theData = theNewData;
		// Clear data items
		theDelta = null;
		// This clears the per-update state so the next startUpdateSupport starts afresh.
		theNewData=null;
		thisHasDifferences=false;
		return differences;
	}


	@Override
	protected void abortUpdateSupport() {
		// theData is left untouched, so aborting keeps the state from before the update.
		theDelta=null;
		theNewData=null;
		thisHasDifferences=false;		
	}

	@Override
	public boolean update(String recordName, int recordIndex, String fieldName, Object... values) throws APIException {
		if (values==null) {
			return false;
		}
		/* check it's ok to update */
		checkUpdateAllowed();
		
		try {
			if (updateSupport(recordName,recordIndex,fieldName,values)) {
				// The private helper only returns a result, so the shared flag is raised here and
				// later read by hasChanges and endUpdateSupport.
				thisHasDifferences = true;
				return true;
			}
		} 
		catch (Throwable ex) {
			// The failure is flagged so that hasChanges returns false for this update.
			setUpdateErrors (true);
			throw new APIException("Update of Topic Data Failed", ex);
		}	
		return false;
	}


	/**
	 * Update a field of a record in the Topic data with the supplied values
	 * @param recordName
	 * @param recordIndex
	 * @param fieldName
	 * @param values
	 * @return true if there were differences
	 * @throws APIException
	 */
	private boolean updateSupport (String recordName, int recordIndex, String fieldName, Object... values) throws APIException {
		// assume no differences
		boolean differences = false;
		
		// Find the Record in the metadata
		RecordDataKey recordDataKey = new RecordDataKey(recordName,recordIndex);
		MRecord mRecord = theMetadata.getRecord(recordName);
		if (mRecord==null) {
			// supplied record is not known
			throw new APIException("No record named "+recordName+" is known within the metadata "+theMetadata);
		}
		
		// check for the record in the data
		RecordData baseRecord = getData().get(recordDataKey);
		if (baseRecord==null) {
			// supplied record is not in the data
			throw new APIException("Record "+recordDataKey+" not found in data");
		}
		
		// Find the field metadata for the specified field name
		MFieldImpl mField = (MFieldImpl) mRecord.getField(fieldName);
		if (mField==null) {
			throw new APIException("No field named "+fieldName+" found within record "+recordName);
		}
		
		Multiplicity multiplicity = mField.getMultiplicity();
		
		// check that the required number of values are supplied
		if (values.length<multiplicity.getMinimum()) {
			throw new APIException(values.length+" values supplied when at least "+multiplicity.getMinimum()+" expected");
		}
		if (multiplicity.hasMaximum() && values.length>multiplicity.getMaximum()) {
			// too many values supplied
			throw new APIException (values.length+" values supplied when at most "+multiplicity.getMaximum()+" expected");
		}
		
		RecordData newRecord = theNewData.get(recordDataKey);
		RecordData deltaRecord  = theDelta.get(recordDataKey);

		if (multiplicity.isVariable()) {
			// A variable number of values may have been supplied for this variable multiplicity field
			// Create a list to hold them
			List<Object> updateValue = new ArrayList<Object>();
			for (Object value: values) {
				// Each value is parsed through the field metadata before it is compared, so base
				// and update values have the same form.
				updateValue.add(mField.parse(value));
			}
			
			//Compare the updates to the base set and record the differences
			if (baseRecord.diffVariable(mField,updateValue,newRecord,deltaRecord)) {
				differences =  true;
			}
		}
		
		else {
			// For a non-variable multiplicity, check each of the possible values individually
			int index = getFieldStartIndex (mRecord,fieldName);
			// Each slot the field can occupy is written in turn, starting at the field's first
			// flat slot, so values[i] maps to slot index+i.
			for (int i=0; i<multiplicity.getMaximum(); i++) {
				// For each field value, retrieve and parse the update value
				Object baseValue = baseRecord.getValue(index);
				Object updateValue = mField.parse(values[i]);
				// By default, set the updated value into the result map
				newRecord.setValue(index, updateValue);
				
				if (mField.areEqual(baseValue,updateValue)) {
					// update is the same as the base values so blank the delta
					deltaRecord.setValue(index, "");
				}
				else {
					// Differences found
					deltaRecord.setValue(index, updateValue);
					differences =  true;
				}	
				index++;	
			}
		}
		return differences;
	}


	/**
	 * Find the index of the first occurrence of the supplied field
	 * @param record
	 * @param fieldName
	 * @return
	 * @throws APIException
	 */
	private int getFieldStartIndex (MRecord record, String fieldName) throws APIException {
		int fieldCount = 0;
		for (MNode node : record.childNodes()) {
			if (node.getName().equals(fieldName)) {
				return fieldCount;
			}
			// Field values are stored flat, so every node before the target takes up as many slots
			// as its maximum multiplicity. For example, with a (max 1) and b (max 3) before c, c
			// starts at slot 4.
			fieldCount += node.getMultiplicity().getMaximum();
		}
		// specified field name not found in record
		throw new APIException ("No field named "+fieldName+" found in record "+record);
	}


	@Override
	public boolean update(Record record, int index) throws APIException {
		/* check it's ok to update */
		checkUpdateAllowed();
		
		try {
			if (updateSupport(record,index)) {
				thisHasDifferences = true;
				return true;
			}
		} 
		catch (Throwable ex) {
			setUpdateErrors (true);
			throw new APIException("Update of Topic Data Failed", ex);
		}	
		return false;
	}


	/**
	 * Update Topic data with the supplied record
	 * @param record
	 * @param index
	 * @return true if there were differences
	 * @throws APIException
	 */
	private boolean updateSupport (Record record, int index) throws APIException {
		MRecord mRecord = record.getMetadata();
		if (mRecord==null) {
			throw new APIException("Specified Record has no metadata");
		}
		
		// check for this record on the metadata
		mRecord = theMetadata.getRecord(mRecord.getName());
		if (mRecord==null) {
			throw new APIException("Data has no record called "+record.getMetadata().getName());
		}
		if (mRecord.getMultiplicity().isVariable()) {
			throw new APIException("Can not initialise variable multiplicity Record using this method");
		}
		
		// Key is Record name plus Record index
		RecordDataKey recordDataKey = new RecordDataKey(mRecord.getName(),index);
		// check for appropriate index
		if (index>=mRecord.getMultiplicity().getMaximum()) {
			throw new APIException ("Index out of bounds");
		}	
		RecordData baseRecordData = getData().get(recordDataKey);
		RecordData updateRecord = new RecordData(record,theEmptyFieldValue);
		RecordData deltaRecord = theDelta.get(recordDataKey);
		RecordData newRecord = theNewData.get(recordDataKey);
		return baseRecordData.diff(updateRecord,newRecord,deltaRecord);	
	}


	@Override
	public boolean update (Record... records) throws APIException {
		if (records==null || records.length==0) {
			return false;
		}

		/* check it's ok to update */
		checkUpdateAllowed();

		try {
			if (updateSupport(records)) {
				thisHasDifferences = true;
				return true;
			}
		} 
		catch (Throwable ex) {
			setUpdateErrors (true);
			throw new APIException("Update of Topic Data Failed", ex);
		}	
		return false;
	}

	@Override
	public boolean update (Collection<Record> records) throws APIException {
		if (records!=null) {
			return update(records.toArray(new Record[0]));
		}
		return false;
	}
	

	/**
	 * Update Topic data with the supplied records
	 * @param records
	 * @return true if there were differences
	 * @throws APIException
	 */
	private boolean updateSupport (Record... records) throws APIException {
		// assume no differences
		boolean differences = false;
		MRecord mRecord = validateRecordList(records);

		String recordName = mRecord.getName();
		Multiplicity multiplicity = mRecord.getMultiplicity();

		// For fixed multiplicity, records[i] is compared with the stored record at index i, one
		// for one.
		if (mRecord.getMultiplicity().isFixed()) {
			for (int i=0; i<multiplicity.getMaximum(); i++) {
				RecordDataKey recordDataKey = new RecordDataKey(recordName,i);
				
				// check for the record in the data
				RecordData baseRecord = getData().get(recordDataKey);
								
				RecordData updateRecord = new RecordData(records[i],theEmptyFieldValue);
				RecordData newRecord = theNewData.get(recordDataKey);
				RecordData deltaRecord = theDelta.get(recordDataKey);
				
				if (baseRecord.diff(updateRecord,newRecord,deltaRecord)) {
					differences = true;
				}			
			}		
		}
		else {
			// Create a list to hold the supplied records
			List<RecordData> recordDataList = new ArrayList<RecordData>();
			for (Record record: records) {
				recordDataList.add (new RecordData(record,theEmptyFieldValue));
			}
			// For variable records, the key carries the last index. For example, three records
			// give index 2.
			RecordDataKey varKey = new RecordDataKey(recordName,records.length-1);
			if (getData().diffVariable(varKey,recordDataList,theNewData,theDelta)) {
				differences = true;
			}
		}
		return differences;

	}
	
	@Override
	public List<Record> getState () throws TimeoutException, APIException {
		// lock the topic
		lock();
		// unlock runs in finally, so a failure while reading still releases the topic lock.
		try {
			// return the state as a list of records
			return getData().asRecords();
		}
		finally {
			unlock();
		}
	}

	@Override
	public Record getStateRecord (String recordName, int index) throws TimeoutException, APIException {
		// lock the topic
		lock();
		try {
			// For the specified record and index
			RecordDataKey key = new RecordDataKey(recordName,index);
			// get the raw data
			RecordData recordData = getData().get(key);
			// A record index that was never initialised is reported as an error rather than
			// returned as null.
			if (recordData==null) {
				throw new APIException("Record "+key+" not found in data");
			}
			// And return it as a Record
			return recordData.toRecord();
		}
		finally {
			unlock();
		}
	}

	@Override
	public void setEmptyFieldValue(String emptyValue) throws APIException {
		if (emptyValue==null) {
			throw new APIException ("Empty field value may not be null");
		}
		// Records are built with the empty field value in force at that moment, so it cannot
		// change once theData exists.
		if (theData!=null) {
			throw new APIException ("Empty field must be set before data is initialised");
		}
		// characters below newline are not allowed, other than ETX (0x03)
		for (int i=0; i < emptyValue.length(); i++) {
			char aChar = emptyValue.charAt(i);
			// Characters below newline are rejected, except ETX. For example, a tab (0x09) fails,
			// but a newline or a space is accepted.
			if (aChar != (char)3 && aChar < '\n') {
				throw new APIException ("Invalid character(s) in empty field value");
			}
		}
		theEmptyFieldValue = emptyValue;
	}

	@Override
	public String getEmptyFieldValue() {
		return theEmptyFieldValue;
	}

	@Override
	public void updateTopicDefinition(TopicDefinition topicDefinition) {
		super.updateTopicDefinition(topicDefinition);
		// The property is set only for a non-empty value, so the default "" is left implicit in
		// the definition.
		if (theEmptyFieldValue.length()>0) {
			topicDefinition.setProperty(TopicProperty.RECORD_EMPTY_FIELD_VALUE, theEmptyFieldValue);
		}
		// The metadata is always copied into the definition, because this topic type requires it.
		topicDefinition.setMetadata(theMetadata);
	}
	
	@Override
	public String asString () {
		if (theData!=null) {
			return theData.toString();
		}
		return "";
	}
	
	@Override
	public MNode getMetadataNode() {
		return theMetadata;
	}


	@Override
	public void setMetadataNode(MNode metadata) throws APIException {
		// The metadata is fixed at construction and cannot be replaced.
		throw new APIException("Mandatory Metadata can not be changed");
	}

	@Override
	public boolean isMetadataMandatory() {
		return true;
	}
}
