package com.dortaria.diffusion.data.record;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.data.metadata.MRecordImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the data of a record message as an ordered map of RecordData
 * instances, keyed by record name and occurrence index. Only one record
 * of variable multiplicity is tracked, through its name and the key of its
 * last occurrence.
 */
class MessageData {

    /**
     * The data records making up the message, in message order.
     */
    private Map<RecordDataKey, RecordData>  theData;

    /**
     * The message metadata from which this data was created.
     */
    private MRecordMessage                  theMetadata;

    /**
     * The key of the last occurrence of the variable multiplicity record,
     * or null if there is none.
     */
    private RecordDataKey                   theVarKey                   = null;

    /** 
     * The name of the record with variable multiplicity.
     */
    private String               theVariableRecordName       = null;

    /**
     * The value used for empty Data Items.
     */
    private String          theEmptyValue;


    /**
     * Creates message data from the metadata, with default values for every
     * occurrence of fixed records and for the minimum number of occurrences
     * of a variable record.
     * @param metadata The <code>MRecordMessage</code> object which describes the message.
     * @param emptyValue The value used for empty Data Items.
     * @throws APIException
     */
    MessageData(MRecordMessage metadata, String emptyValue) throws APIException {
        // LinkedHashMap keeps entries in insertion order, which is message order. writeToMessage,
        // asRecords and the break in diff all depend on this order.
        theData = new LinkedHashMap<RecordDataKey, RecordData>(); 
        theMetadata = metadata;
        theEmptyValue = emptyValue;
        for (MNode recordNode : theMetadata.childNodes()) {
            MRecord mRecord = (MRecord) recordNode;
            Multiplicity multiplicity = mRecord.getMultiplicity();
            if (multiplicity.isFixed()) {
                // A fixed record gets one entry per occurrence up to its maximum, keyed by indices
                // 0 to maximum-1.
                for (int i = 0; i < multiplicity.getMaximum(); i++) {
                    theData.put(new RecordDataKey(recordNode.getName(), i), new RecordData((MRecordImpl) recordNode, theEmptyValue));
                }
            }
            else {
                // The record has a variable multiplicity, so entries are
                // generated for the minimum multiplicity only
                int varKeyIndex = multiplicity.getMinimum();
                String recordName = recordNode.getName();
                theVariableRecordName = recordName;
                // With a minimum of zero no entries are made and theVarKey stays null, so a null
                // key stands for no variable occurrences.
                if (varKeyIndex > 0) {
                    for (int i = 0; i < varKeyIndex; i++) {
                        theData.put(new RecordDataKey(theVariableRecordName, i), new RecordData((MRecordImpl) recordNode, theEmptyValue));
                    }
                    theVarKey = new RecordDataKey(theVariableRecordName, varKeyIndex - 1);
                }
            }
        }
        
    }

    
    /**
     * Creates a copy of another instance.
     * @param copyFrom The instance to be copied.
     * @param copyValues Whether to copy the values or to create empty records.
     */
    MessageData(MessageData copyFrom, boolean copyValues) {
        // Each copy gets a map of its own. Its RecordData entries come from the copy constructor,
        // so they are new instances rather than shared ones.
        theData = new LinkedHashMap<RecordDataKey, RecordData>();
        theMetadata = copyFrom.theMetadata;
        theEmptyValue = copyFrom.theEmptyValue;
        theVarKey = copyFrom.theVarKey;
        theVariableRecordName = copyFrom.theVariableRecordName;
        for (Map.Entry<RecordDataKey, RecordData> entry : copyFrom.theData.entrySet()) {
            // With copyValues false, each record keeps its size but every value is the empty
            // value.
            this.put(entry.getKey(), new RecordData(entry.getValue(), copyValues));
        }
    }
    
    
    
    /**
     * This is called solely from the parse method.
     * @param data The parsed records.
     * @param variableRecordName The name of the variable record, or null.
     * @param varKey The key of the last variable record occurrence, or null.
     * @param emptyValue The value used for empty Data Items.
     */
    private MessageData(LinkedHashMap<RecordDataKey, RecordData> data, String variableRecordName, RecordDataKey varKey, String emptyValue) {
        // The map is used as given, not copied. theMetadata stays null here, so a copy made from a
        // parsed instance has no metadata either.
        theData = data;
        theVariableRecordName = variableRecordName;
        theVarKey = varKey;
        theEmptyValue = emptyValue;

    }


    /**
     * Parses a TopicMessage object into a MessageData instance.
     * 
     * For fixed records as many records are read as the maximum multiplicity
     * states. For a variable record, records are read until the message is
     * exhausted, checking the maximum and minimum multiplicity.
     * 
     * @param message The Diffusion topic message object.
     * @param metadata The message metadata to be used when parsing the message.
     * @param emptyValue The value to use for empty Data Items.
     * 
     * @throws APIException
     */
    static MessageData parse(TopicMessage message, MRecordMessage metadata, String emptyValue) throws APIException {
        LinkedHashMap<RecordDataKey, RecordData>map = new LinkedHashMap<RecordDataKey, RecordData>();
        RecordDataKey varKey = null;
        String variableRecordName = null;
        for (MNode mNode : metadata.childNodes()) {
            MRecordImpl mRecord = (MRecordImpl) mNode;
            Multiplicity multiplicity = mRecord.getMultiplicity();
            if (multiplicity.isFixed()) {
                for (int i = 0; i < multiplicity.getMaximum(); i++) {
                    Record record = message.nextRecord(mRecord);
                    // A missing fixed record is an error only when message.length() is above zero.
                    // Otherwise the occurrence is skipped and no entry is made for it.
                    if (record == null) {
                        if (message.length()>0) {
                            throw new APIException(mRecord+"("+i+") missing from message");
                        }
                    } else {
                        map.put(new RecordDataKey(mRecord.getName(), i), new RecordData(record, emptyValue));
                    }
                }
            }
            else {
                // The record has a variable multiplicity. Read data from
                // the message up to the maximum
                variableRecordName = mRecord.getName();
                int max;
                if (multiplicity.hasMaximum()) {
                    max = multiplicity.getMaximum();
                } else {
                    // With no maximum, the limit check below can never fire.
                    max = Integer.MAX_VALUE;
                }
                int numRead = 0;
                while (message.hasRemaining()) {
                    Record record = message.nextRecord(mRecord);
                    // numRead is counted before the record is stored, so the first occurrence past
                    // the limit throws without being added. For example, with a maximum of 3 the
                    // fourth record makes numRead 4.
                    if (++numRead > max) {
                        throw new APIException("Number of occurrences of " + mRecord + " exceeds " + "maximum of " +max);
                    }
                    // varKey always ends as the key of the last occurrence read. Reading 3 records
                    // leaves index 2; reading none leaves varKey null.
                    varKey = new RecordDataKey(variableRecordName, numRead - 1);
                    map.put(varKey, new RecordData(record, emptyValue));
                }
                // The minimum can only be checked once the message is exhausted.
                if (numRead < multiplicity.getMinimum()) {
                    throw new APIException("Number of occurrences of " + mRecord + " is less than " + "minimum of " + multiplicity.getMinimum());
                }
            }
        }
        // Data left over after every record in the metadata has been read is rejected.
        if (message.hasRemaining()) {
            throw new APIException("Surplus data at end of message");
        }
        return new MessageData(map, variableRecordName, varKey, emptyValue);
    }



    /**
     * Compares this (base) data with the update data, filling in the new
     * base data and the delta data.
     * 
     * Fixed records are compared record by record until the first entry of
     * the variable record is met; the variable record occurrences are then
     * handled by diffVariable.
     *   
     * @param updateData The most recently updated data.
     * @param newData The new base values to be stored.
     * @param deltaData The difference data items for sending to the subscriber.
     * @return true if any differences were found.
     * @throws APIException
     */
    boolean diff(MessageData updateData, MessageData newData, MessageData deltaData) throws APIException {
        boolean differences = false;
        // Fixed records
        for (Map.Entry<RecordDataKey, RecordData> entry : theData.entrySet()) {
            RecordDataKey key = entry.getKey();
            RecordData myRecord = entry.getValue();
            // This relies on variable occurrences coming after the fixed records in map order. Any
            // fixed record placed after the variable record is not compared here.
            if (theVariableRecordName != null && theVariableRecordName.equals(key.getRecordName())) {
                // This key is for the variable record, which is handled
                // separately
                break;
            }
            // updateData, newData and deltaData must hold an entry for every fixed key of this
            // data.
            RecordData updateRecord = updateData.get(key);
            RecordData newRecord = newData.get(key);
            RecordData deltaRecord = deltaData.get(key);
            if (myRecord.diff(updateRecord, newRecord, deltaRecord)) {
                differences = true;
            }
        }
        // Variable record
        RecordDataKey updateVarKey = updateData.getVarKey();
        // If the update has no variable occurrences, it counts as a difference only when the base
        // had some.
        if (updateVarKey == null) {
            if (theVarKey != null) {
                differences = true;
            }
            // The new data should not show any variable records.
            newData.clearVariableEntries();
            deltaData.clearVariableEntries();
        } else {
            // diffVariable also sets the variable key on newData and deltaData.
            if (diffVariable(updateVarKey, updateData.getVariableRecords(), newData, deltaData)) {
                differences = true;
            }
        }
        return differences;
    }



    /**
     * Compares the base occurrences with the update occurrences 0 to updateVarKey.getIndex().
     * updates must hold one entry for each of these indices, in order.
     */
    boolean diffVariable(RecordDataKey updateVarKey, List<RecordData> updates, MessageData newData, MessageData deltaData) throws APIException {
        int i = 0;
        boolean differences = false;
        boolean compare = false;
        
        // Occurrences are compared only when the base has some, the update has at least as many,
        // and the record names match. If the update has fewer, the old entries are cleared and
        // rebuilt from the update.
        if (theVarKey == null || updateVarKey.getIndex() < theVarKey.getIndex() || !updateVarKey.getRecordName().equals(theVarKey.getRecordName())) {
            // The variable records cannot be compared, so the old ones
            // are cleared
            differences = true;
            newData.clearVariableEntries();
            deltaData.clearVariableEntries();
        } else {
            compare = true;
            // Extra occurrences count as a difference even if all shared ones match.
            if (updateVarKey.getIndex() > theVarKey.getIndex()) {
                // We have more variable records now
                differences = true;
            }
        }
        // This must come after clearVariableEntries, which resets the key to null.
        newData.setVarKey(updateVarKey);
        deltaData.setVarKey(updateVarKey);

        if (compare) {
            // Diff values of the records present in both
            for (i=0; i<= theVarKey.getIndex(); i++) {
                RecordDataKey key = new RecordDataKey(theVarKey.getRecordName(), i);
                RecordData baseRecord = get(key);
                RecordData updateRecord = updates.get(i);
                RecordData newRecord = newData.get(key);
                // newData may lack this occurrence, so one is made from the base values.
                if (newRecord == null) {
                    newRecord = new RecordData(baseRecord, true);
                    newData.put(key, newRecord);
                }
                RecordData deltaRecord = deltaData.get(key);
                if (deltaRecord == null) {
                    // A missing delta entry is created with empty values of the same size.
                    deltaRecord = new RecordData(baseRecord, false);
                    deltaData.put(key, deltaRecord);
                }
                if (baseRecord.diff(updateRecord, newRecord, deltaRecord)) {
                    differences = true;
                }
            }
        }

        // Add any remaining records from update
        for (; i<= updateVarKey.getIndex(); i++) {
            RecordDataKey key = new RecordDataKey(updateVarKey.getRecordName(), i);
            RecordData updateRecord = updates.get(i);
            // newData stores the update's own instance, while deltaData receives a copy.
            newData.put(key, updateRecord);
            deltaData.put(key, new RecordData(updateRecord, true));
        }

        return differences;
    }


    /**
     * Retrieves the RecordData instance from the map keyed by the specified
     * RecordDataKey 
     * @param key The RecordDataKey instance to be sought.
     * @return The requested RecordData instance or null.
     */
    RecordData get(RecordDataKey key) {
        return theData.get(key);
    }


    /**
     * Places the RecordData instance in the map keyed by the specified
     * RecordDataKey. The RecordDataKey shows the record name and the
     * occurrence of the record in the message.
     * @param key
     * @param data
     */
    void put(RecordDataKey key, RecordData data) {
        theData.put(key, data);
    }


    /**
     * Writes the instance data to a Diffusion topic message.
     * @param message The Diffusion topic message where the data is to be put.
     * 
     * @throws APIException
     */
    void writeToMessage(TopicMessage message) throws APIException {
        for (RecordData recordData : theData.values()) {
            recordData.writeToMessage(message);
        }
    }

    void setVarKey(RecordDataKey key) {
        theVarKey = key;
    }

    RecordDataKey getVarKey() {
        return theVarKey;
    }

    /**
     * Returns the occurrences of the variable record, in order.
     * 
     * @throws APIException
     */
    List<RecordData> getVariableRecords() throws APIException {
        // An index with no map entry adds null to the list.
        List<RecordData> vars = new ArrayList<RecordData>();
        if (theVarKey != null) {
            for (int i = 0; i <= theVarKey.getIndex(); i++) {
                RecordDataKey key = new RecordDataKey(theVarKey.getRecordName(), i);
                vars.add(theData.get(key));
            }
        }
        return vars;
    }

    /**
     * Removes all occurrences of the variable record from the map.
     * 
     * @throws APIException
     */
    void clearVariableEntries() throws APIException {
        if (theVarKey != null) {
            // Indices below theVarKey are removed first, then theVarKey itself. Resetting the key
            // makes a second call do nothing.
            for (int i = 0; i < theVarKey.getIndex(); i++) {
                RecordDataKey key = new RecordDataKey(theVarKey.getRecordName(), i);
                theData.remove(key);
            }
            theData.remove(theVarKey);
            theVarKey = null;
        }
    }



    /**
     * Creates a list of Diffusion Record objects created from the data items.
     */
    List<Record> asRecords() throws APIException {
        List<Record> records = new ArrayList<Record>();
        for (RecordData recordData : theData.values()) {
            records.add(recordData.toRecord());
        }
        return records;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        boolean delimiter = false;
        for (RecordData recordData : theData.values()) {
            if (delimiter) {
                // The "<RD>" separator goes between records only, never before the first.
                sb.append("<RD>");
            }
            else {
                delimiter = true;
            }
            sb.append(recordData.toString());
        }
        return sb.toString();
    }

}
