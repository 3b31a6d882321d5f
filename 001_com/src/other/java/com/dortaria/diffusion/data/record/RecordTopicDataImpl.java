package com.dortaria.diffusion.data.record;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.RecordTopicData;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.data.TopicDataImpl;
import com.dortaria.diffusion.data.metadata.MFieldImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Record topic data held as keyed RecordData entries. Outside an update, theData is the current
 * state. During an update, theNewData collects the complete post-update state and theDelta
 * collects only the changed values. endUpdateSupport then commits theNewData as theData, and
 * abortUpdateSupport discards both working copies.
 */
public final class RecordTopicDataImpl extends TopicDataImpl implements
        RecordTopicData
{
    private MRecordMessage theMetadata;
    private MessageData theData = null;
    // instances used during update - fully populated
    // - to handle diff function precisely
    private MessageData theNewData = null;
    private MessageData theDelta = null;
    // set to true if there are any differences once an
    // update is complete
    private boolean thisHasDifferences = false;

    /**
     * Constructor
     * 
     * @param metadata the record message metadata
     * @throws APIException if no metadata or metadata of the wrong type
     */
    public RecordTopicDataImpl(MMessage metadata) throws APIException
    {
        if (metadata == null)
        {
            throw new APIException("No metadata specified");
        }

        if (metadata.getTopicDataType() != TopicDataType.RECORD)
        {
            throw new APIException("Incompatible metadata type "
                    + metadata.getTopicDataType());
        }

        // The cast relies on the RECORD type check above.
        theMetadata = (MRecordMessage) metadata;

        // check that there are no empty values
        // (can't define nodes with no content!)
        theMetadata.checkForEmpties();
    }

    @Override
    public TopicDataType getType()
    {
        return TopicDataType.RECORD;
    }

    /**
     * @see com.dortaria.diffusion.data.TopicDataImpl#prepareTopicData()
     */
    @Override
    protected void prepareTopicData() throws APIException
    {
        // Ensure the local data is initialised
        getData();
    }

    /**
     * Ensures that theData is not null and returns theData
     * 
     * @return the current data
     * @throws APIException
     */
    private MessageData getData() throws APIException
    {
        // Created lazily from the metadata, so state reads and topic loads work before any
        // initialise.
        if (theData == null)
        {
            theData = new MessageData(theMetadata);
        }

        return theData;
    }

    /**
     * @see com.dortaria.diffusion.data.TopicDataImpl#initialiseSupport(com.dortaria.diffusion.api.message.TopicMessage)
     */
    @Override
    protected void initialiseSupport(TopicMessage message)
            throws APIException
    {
        // Replaces the whole data set with the parsed message. Nothing from the earlier state is
        // kept.
        theData = MessageData.parse(message, theMetadata);
    }

    /**
     * @throws APIException 
     * @see com.dortaria.diffusion.api.data.RecordTopicData#initialise(com.dortaria.diffusion.api.message.Record, int)
     */
    @Override
    public void initialise(Record record, int index) throws APIException
    {
        // A null record is silently ignored.
        if (record == null)
        {
            return;
        }
        
        MRecord mRecord = record.getMetadata();
        if (mRecord == null)
        {
            throw new APIException(
                    "Specified Record has no metadata");
        }

        mRecord = theMetadata.getRecord(mRecord.getName());
        if (mRecord == null)
        {
            throw new APIException("Data has no record called "
                    + record.getMetadata().getName());
        }

        // Check if the multiplicity of the record is variable - if so
        // initialise()
        // with just one record makes no sense.
        if (mRecord.getMultiplicity().isVariable())
        {
            throw new APIException(
                    "Can not initialise variable multiplicity Record using this method");
        }

        RecordDataKey recordDataKey = new RecordDataKey(mRecord.getName(),
                index);
        
        // The index must be below the record's maximum occurrences.
        if (index >= mRecord.getMultiplicity().getMaximum())
        {
            throw new APIException("Index out of bounds");
        }

        // Now we have a new record type we can update the data in place.
        lock();
        try
        {
            // Checked while holding the lock, so the answer cannot change before the put.
            checkInitialiseAllowed();
            // Unlike the array form, this puts straight into the live data, replacing any entry at
            // that key.
            getData().put(recordDataKey, new RecordData(record));
        }
        finally
        {
            unlock();
        }

    }

    /**
     * @throws APIException
     * @see com.dortaria.diffusion.api.data.RecordTopicData#initialise(com.dortaria.diffusion.api.message.Record[])
     */
    @Override
    public void initialise(Record... records) throws APIException
    {
        if (records == null || records.length == 0)
        {
            // nothing to initialise
            return;
        }

        // Validation runs before the lock is taken and reads only metadata.
        MRecord mRecord = validateRecordList(records);

        // Now we have a new record type we can update the data.
        // Creates a clone of the current data
        // and updates it.
        lock();
        try
        {
            checkInitialiseAllowed();
            // Builds the result on a copy and assigns it only after every put succeeds, so a
            // failure partway through leaves theData unchanged.
            MessageData newData = new MessageData(getData(), true);

            int recordIndex = 0;
            for (Record record : records)
            {
                // Records take indices 0 to n-1 in the order supplied.
                RecordDataKey recordDataKey = new RecordDataKey(mRecord
                        .getName(), recordIndex);
                newData.put(recordDataKey, new RecordData(record));
                recordIndex++;
            }

            theData = newData;
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Validates a list of records supplied for use by initialise() and
     * update() methods
     * 
     * @param records
     * @return the mRecord of the records
     * @throws APIException
     */
    private MRecord validateRecordList(Record... records)
            throws APIException
    {
        // Check same type of records supplied
        MRecord mRecord = records[0].getMetadata();
        if (mRecord == null)
        {
            throw new APIException(
                    "First record specified has no metadata");
        }

        // Check metadata objects are the same one held internally
        String metadataName = mRecord.getName();
        mRecord = theMetadata.getRecord(metadataName);
        if (mRecord == null)
        {
            throw new APIException("Record metadata does not match a "
                    + "Record type within the data");
        }

        // Check the metadata definition
        Multiplicity multiplicity = mRecord.getMultiplicity();

        // check minimum occurrences supplied
        if (records.length < multiplicity.getMinimum())
        {
            throw new APIException(records.length + " occurrences of "
                    + "Record " + mRecord + " supplied when at least "
                    + multiplicity.getMinimum() + " required");
        }

        // check maximum number is not exceeded
        if (multiplicity.hasMaximum()
                && records.length > multiplicity.getMaximum())
        {
            // check max number of occurrences are not exceeded
            throw new APIException(records.length + " records "
                    + "specified but Metadata " + mRecord + " specifies a "
                    + "maximum of " + multiplicity.getMaximum());
        }

        // check all records are the same metadata and therefore the same
        // type
        for (int i = 1; i < records.length; i++)
        {
            Record record = records[i];
            MRecord recordMetadata = record.getMetadata();
            if (recordMetadata == null)
            {
                throw new APIException("Record " + i
                        + " has no metadata");
            }
            if (!recordMetadata.getName().equals(metadataName))
            {
                throw new APIException("Record " + i + " Metadata "
                        + recordMetadata.getName()
                        + " does not match first " + "record Metadata "
                        + metadataName);
            }
        }
        return mRecord;
    }

    /**
     * @see com.dortaria.diffusion.data.TopicDataImpl#populateTopicLoad(com.dortaria.diffusion.api.message.TopicMessage)
     */
    @Override
    protected void populateTopicLoad(TopicMessage topicLoad)
            throws APIException
    {
        getData().writeToMessage(topicLoad);
    }

    /**
     * @see com.dortaria.diffusion.data.TopicDataImpl#startUpdateSupport()
     */
    @Override
    protected void startUpdateSupport() throws APIException
    {
        // prepare the instances to hold the delta data and the
        // updated data
        theDelta = new MessageData(theData, false);
        theNewData = new MessageData(theData, true);
        thisHasDifferences = false;
    }

    /**
     * @see com.dortaria.diffusion.data.TopicDataImpl#updateSupport(com.dortaria.diffusion.api.message.TopicMessage)
     */
    @Override
    protected boolean updateSupport(TopicMessage message) throws APIException
    {
        try
        {
            // update the data
            MessageData updateData = MessageData.parse(message, theMetadata);
            // If the diff returns no differences then there
            // is nothing to apply -- skip to next update
            if (!theData.diff(updateData, theNewData, theDelta))
            {
                return false;
            }
            // This flag is only ever set here, never cleared, so a later message with no
            // differences cannot undo an earlier change in the same update.
            thisHasDifferences = true;
        }
        catch (Throwable ex)
        {
            throw new APIException("Error in update of Topic Data", ex);
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#populateDeltaMessage(com.dortaria.diffusion.api.message.TopicMessage)
     */
    @Override
    protected void populateDeltaMessage(TopicMessage message)
            throws APIException
    {
        // Without differences, the message is left exactly as supplied.
        if (thisHasDifferences)
        {
            theDelta.writeToMessage(message);
        }
        return;
    }

    /**
     * @see com.dortaria.diffusion.data.TopicDataImpl#hasChanges()
     */
    @Override
    public boolean hasChanges()
    {
        // A flagged error hides any recorded differences, so a failed update reports no changes.
        if (hasUpdateErrors()) return false;
        return thisHasDifferences;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#endUpdateSupport()
     */
    @Override
    protected boolean endUpdateSupport()
    {
        // Captured before the reset below, which would otherwise lose the result.
        boolean differences = thisHasDifferences;
        
        // Commits the update. From here on, the next diff uses this as its base.
        theData = theNewData;
        theDelta = null;
        theNewData = null;
        thisHasDifferences = false;
        
        return differences;
    }
    
    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.TopicDataImpl#abortUpdateSupport()
     */
    @Override
    protected void abortUpdateSupport()
    {
        // theData is left untouched, so an aborted update leaves no trace.
        theDelta = null;
        theNewData = null;
        thisHasDifferences = false;
    }

    /**
     * @throws APIException 
     * @see com.dortaria.diffusion.api.data.RecordTopicData#update(String, int, String, Object...)
     */
    @Override
    public boolean update(String recordName, int recordIndex,
            String fieldName, Object... values)  throws APIException
    {
        // A null values array is ignored before the update-allowed check is made.
        if (values == null) return false;
        
        // Checked outside the try, so a refusal is neither wrapped nor recorded through
        // errorsInUpdate.
        checkUpdateAllowed();

        try
        {
        if (!updateSupport(recordName, recordIndex, fieldName, values))
            return false;
            
        thisHasDifferences = true;
        return true;
        }
        catch (Throwable ex)
        {
            // Marks the update as failed so hasChanges returns false for it.
            errorsInUpdate();
            throw new APIException("Update of Topic Data Failed", ex);
        }
    }

    /**
     * Does the work of the update() of a single field
     * 
     * @throws APIException 
     */
    private boolean updateSupport(String recordName, int recordIndex,
            String fieldName, Object... values) throws APIException
    {
        boolean differences = false;
        RecordDataKey recordDataKey = new RecordDataKey(recordName,
                recordIndex);

        MRecord mRecord = theMetadata.getRecord(recordName);
        if (mRecord == null)
        {
            throw new APIException("No record named " + recordName
                    + " is known within the metadata " + theMetadata);
        }
        
        // The field update needs the record to exist already. Only initialise or a topic load
        // creates it.
        RecordData baseRecord = getData().get(recordDataKey);
        if (baseRecord == null)
        {
            throw new APIException("Record " + recordDataKey
                    + " not found in data");
        }

        // check field name exists within this record
        MFieldImpl mField = (MFieldImpl) mRecord.getField(fieldName);
        if (mField == null)
        {
            throw new APIException("No field named " + fieldName
                    + " found within record " + recordName);
        }

        // check number of values supplied against field multiplicity
        Multiplicity multiplicity = mField.getMultiplicity();

        // check minimum occurrences supplied
        if (values.length < multiplicity.getMinimum())
        {
            throw new APIException(values.length + " values supplied when "
                    + "at least " + multiplicity.getMinimum() + " expected");
        }

        if (multiplicity.hasMaximum()
                && values.length > multiplicity.getMaximum())
        {
            // check max number of occurrences are not exceeded
            throw new APIException(values.length + " values supplied when "
                    + "at most " + multiplicity.getMaximum() + " expected");
        }

        // simply fetch the container for the changed record from theNewData
        RecordData newRecord = theNewData.get(recordDataKey);
        RecordData deltaRecord = theDelta.get(recordDataKey);

        // If the field is variable then need to calculate it using the
        // variable functions
        if (multiplicity.isVariable())
        {
            // Variable fields are parsed in full and compared as a list, because occurrences may
            // be added or removed.
            List<Object> updateValue = new ArrayList<Object>();
            for (Object value : values)
            {
                updateValue.add(mField.parse(value));
            }
            if (baseRecord.diffVariable(mField, updateValue, newRecord,
                    deltaRecord))
                differences = true;
        }
        else
        {
            // get the field index within the record
            int index = getFieldStartIndex(mRecord, fieldName);

            // Each occurrence goes to the next flattened slot from the field's start index, and
            // values[i] is read once per maximum occurrence.
            for (int i = 0; i < multiplicity.getMaximum(); i++)
            {
                Object baseValue = baseRecord.getValue(index);
                Object updateValue = mField.parse(values[i]);
                // The new data always receives the value, even when it is unchanged, so theNewData
                // stays a full state that can replace theData at the end.
                newRecord.setValue(index, updateValue);
                if (mField.areEqual(baseValue, updateValue))
                {
                    // if they are equal then do not include in the delta message
                    // (use "" to handle empty values as well as nulls)
                    deltaRecord.setValue(index, "");
                }
                else
                {
                    // include this value in the delta update because
                    // it is now different
                    deltaRecord.setValue(index, updateValue);
                    differences = true;
                }
                index++;
            }
        }

        return differences;
    }

    /**
     * Fields are stored flat, with each field taking as many slots as its maximum occurrences. For
     * fields A (max 1), B (max 3) and C, B starts at 1 and C starts at 1 + 3 = 4.
     */
    private int getFieldStartIndex(MRecord record, String name)
            throws APIException
    {
        // Calculate the field index based on the metadata, counting
        // the maximum occurrences of each preceding field
        int fieldCount = 0;
        for (MNode child : record.childNodes())
        {
            if (child.getName().equals(name))
            {
                return fieldCount;
            }
            fieldCount += child.getMultiplicity().getMaximum();
        }

        throw new APIException("No field named " + name
                + " found in record " + record);
    }
    
    /**
     * @throws APIException 
     * @see com.dortaria.diffusion.api.data.RecordTopicData#update(com.dortaria.diffusion.api.message.Record, int)
     */
    @Override
    public boolean update(Record record, int index) throws APIException
    {
        checkUpdateAllowed();
        
        try
        {
        if (!updateSupport(record, index))
        {
            return false;
        }
            
        thisHasDifferences = true;
        return true;
            
        }
        catch (Throwable ex)
        {
            errorsInUpdate();
            throw new APIException("Update of Topic Data Failed", ex);
        }
    }

    private boolean updateSupport(Record record, int index) throws APIException
    {
        MRecord mRecord = record.getMetadata();
        if (mRecord == null)
        {
            throw new APIException(
                    "Specified Record has no metadata");
        }

        mRecord = theMetadata.getRecord(mRecord.getName());
        if (mRecord == null)
        {
            throw new APIException("Data has no record called "
                    + record.getMetadata().getName());
        }

        // Check if the multiplicity of the record is variable - if so
        // update() with just one record makes no sense.
        if (mRecord.getMultiplicity().isVariable())
        {
            throw new APIException(
                    "Can not initialise variable multiplicity Record using this method");
        }

        RecordDataKey recordDataKey = new RecordDataKey(mRecord.getName(),
                index);
        
        if (index >= mRecord.getMultiplicity().getMaximum())
        {
            throw new APIException("Index out of bounds");
        }
        
        // Get the current base data and the containers in the delta
        // and new data structures
        RecordData baseRecordData = getData().get(recordDataKey);
        // The incoming record is wrapped so it can be diffed field by field against the stored
        // one.
        RecordData updateRecord = new RecordData(record);
        RecordData deltaRecord = theDelta.get(recordDataKey);
        RecordData newRecord = theNewData.get(recordDataKey);

        // apply the update data to the base data
        return baseRecordData.diff(updateRecord, newRecord, deltaRecord);
    }

    /**
     * @throws APIException 
     * @see com.dortaria.diffusion.api.data.RecordTopicData#update(com.dortaria.diffusion.api.message.Record[])
     */
    @Override
    public boolean update(Record... records)  throws APIException
    {
        if (records == null || records.length == 0)
        {
            // nothing to update
            return false;
        }
        
        checkUpdateAllowed();
        try
        {
        if (!updateSupport(records))
        {
            return false;
        }
            
        thisHasDifferences = true;
        return true;
        }
        catch (Throwable ex)
        {
            errorsInUpdate();
            throw new APIException("Update of Topic Data Failed", ex);
        }

    }
    
    private boolean updateSupport(Record... records) throws APIException
    {
        boolean differences = false;

        MRecord mRecord = validateRecordList(records);
        String recordName = mRecord.getName();
        Multiplicity multiplicity = mRecord.getMultiplicity();

        // For a fixed multiplicity, occurrence i is diffed against records[i], and each one writes
        // to its own key in the new data and the delta.
        if (mRecord.getMultiplicity().isFixed())
        {
            for (int i = 0; i < multiplicity.getMaximum(); i++)
            {
                RecordDataKey recordDataKey = new RecordDataKey(recordName, i);

                RecordData baseRecord = getData().get(recordDataKey);
                RecordData updateRecord = new RecordData(records[i]);
                RecordData newRecord = theNewData.get(recordDataKey);
                RecordData deltaRecord = theDelta.get(recordDataKey);

                // Use diff to apply all updates
                if (baseRecord.diff(updateRecord, newRecord, deltaRecord))
                    differences = true;
            }
        }
        else
        {
            // this is more complex if the records are variable
            List<RecordData> recordDataList = new ArrayList<RecordData>();
            for (Record record : records)
            {
                recordDataList.add(new RecordData(record));
            }

            // get the key for the last supplied record
            RecordDataKey varKey = new RecordDataKey(recordName,
                    records.length - 1);

            if (getData().diffVariable(varKey, recordDataList, theNewData,
                    theDelta))
                differences = true;

        }
        return differences;
    }
    
    /**
     * @return the current data as a list of records
     * @throws APIException
     */
    @Override
    public List<Record> getState() throws APIException
    {
        lock();
        try
        {
            // Taken under the lock so the records are read from one consistent theData.
            return getData().asRecords();
        }
        finally
        {
            unlock();
        }
    }

    @Override
    public Record getStateRecord(String recordName, int index)
            throws APIException
    {
        lock();
        try
        {
            // A missing record raises an exception instead of returning null.
            RecordDataKey key = new RecordDataKey(recordName, index);
            RecordData recordData = getData().get(key);
            if (recordData == null)
            {
                throw new APIException("Record " + key
                        + " not found in data");
            }
            return recordData.toRecord();
        }
        finally
        {
            unlock();
        }
    }

    @Override
    public String toString()
    {
        // Gives an empty string until the data has been created.
        if (theData != null) return theData.toString();
        
        return "";
    }
}
