/*
 * Holds the values of one record-typed message as an ordered map from record name and occurrence
 * index to RecordData, kept in metadata order. It can be built with default values from metadata,
 * copied, or parsed from a TopicMessage; the metadata allows a variable occurrence count only for
 * the last record. diff compares this base data with an update and fills a full new state plus a
 * delta in which unchanged values are blank. writeToMessage and asRecords emit the records in map
 * order.
 */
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

class MessageData {
    
    private MRecordMessage theMetadata;
    /**
     * Insertion order is the write order, so entries must go in following metadata order, with
     * occurrences in ascending index order.
     */
    private Map<RecordDataKey, RecordData> theData;
    /**
     * Key of the last occurrence of the variable record, or null when there are no variable
     * occurrences.
     */
    private RecordDataKey theVarKey = null;
    private String theVariableRecordName = null;

    MessageData(MRecordMessage metadata) throws APIException {
        theData = new LinkedHashMap<RecordDataKey,RecordData>();
        theMetadata = metadata;
        for (MNode recordNode : theMetadata.childNodes()) {
            MRecord mRecord = (MRecord) recordNode;
            Multiplicity multiplicity = mRecord.getMultiplicity();
            // A fixed record gets exactly its maximum number of default occurrences.
            if (multiplicity.isFixed()) {
                for (int i = 0; i < multiplicity.getMaximum(); i++) {
                    theData.put(new RecordDataKey(recordNode.getName(), i), new RecordData(
                            (MRecordImpl) recordNode));
                }
            } else {
                // A variable record starts with only its minimum occurrences. With minimum 0 none
                // are created and theVarKey stays null; with minimum 2, keys name(0) and name(1)
                // are added and theVarKey is name(1).
                int varKeyIndex = multiplicity.getMinimum();
                theVariableRecordName = recordNode.getName();
                if (varKeyIndex > 0) {
                    for (int i = 0; i < varKeyIndex; i++) {
                        theData.put(new RecordDataKey(theVariableRecordName, i), new RecordData(
                                (MRecordImpl) recordNode));
                    }
                    theVarKey = new RecordDataKey(theVariableRecordName, varKeyIndex - 1);
                }
            }
        }
    }
    
    /**
     * Reuses the metadata and key objects but builds a fresh RecordData for each entry. With
     * copyValues false these are blank placeholders shaped like the source, suitable as a delta.
     */
    MessageData(MessageData copyFrom, boolean copyValues) {
        theData = new LinkedHashMap<RecordDataKey,RecordData>();
        theMetadata = copyFrom.theMetadata;
        theVarKey = copyFrom.theVarKey;
        theVariableRecordName = copyFrom.theVariableRecordName;
        for (Map.Entry<RecordDataKey, RecordData> entry : copyFrom.theData.entrySet()) {
            this.put(entry.getKey(), new RecordData(entry.getValue(), copyValues));
        }
    }
    
    private MessageData(LinkedHashMap<RecordDataKey, RecordData> data, String variableRecordName,
            RecordDataKey varKey) {
        theData = data;
        theVariableRecordName = variableRecordName;
        theVarKey = varKey;
    }

    /**
     * Reads records in metadata order. Each fixed record must supply all of its maximum
     * occurrences, and the variable record takes everything left in the message.
     */
    static MessageData parse(TopicMessage message, MRecordMessage metadata)
            throws APIException {
        LinkedHashMap<RecordDataKey, RecordData> recordMap = new LinkedHashMap<RecordDataKey, RecordData>();
        RecordDataKey varKey = null;
        String variableRecordName = null;
        for (MNode mNode : metadata.childNodes()) {
            MRecordImpl mRecord = (MRecordImpl) mNode;
            Multiplicity multiplicity = mRecord.getMultiplicity();
            if (multiplicity.isFixed()) {
                for (int i=0; i < multiplicity.getMaximum(); i++) {
                    Record record = message.nextRecord(mRecord);
                    if (record == null) {
                        throw new APIException(mRecord + "(" + i + ") missing from from message");
                    }
                    recordMap.put(new RecordDataKey(mRecord.getName(), i), new RecordData(record));
                }
            } else {
                variableRecordName = mRecord.getName();
                int max;
                if (multiplicity.hasMaximum()) {
                    max = multiplicity.getMaximum();
                } else {
                    // Without a maximum, Integer.MAX_VALUE acts as no limit.
                    max = Integer.MAX_VALUE;
                }
                int numRead = 0;
                while (message.hasRemaining()) {
                    Record record = message.nextRecord(mRecord);
                    // numRead is incremented before the check, so with a maximum of 3 the fourth
                    // record read fails here.
                    if (++numRead > max) {
                        throw new APIException("Number of occurrences of " + mRecord
                                + " exceeds " + "maximum of " + max);
                    }
                    // varKey ends on the last occurrence read; for example, three occurrences
                    // leave index 2.
                    varKey = new RecordDataKey(variableRecordName, numRead - 1);
                    recordMap.put(varKey, new RecordData(record));
                }
                if (numRead < multiplicity.getMinimum()) {
                    throw new APIException("Number of occurrences of " + mRecord
                            + " is less than " + "minimum of " + multiplicity.getMinimum());
                }
            }
        }
        // Applies when the metadata has no variable record and the message holds more than the
        // fixed records.
        if (message.hasRemaining()) {
            throw new APIException("Surplus data at end of message");
        }
        return new MessageData(recordMap, variableRecordName, varKey);
    }

    /**
     * Fixed records are compared pairwise through RecordData.diff, which writes into the matching
     * entries of newData and deltaData. Those two must therefore already hold an entry for every
     * fixed key, such as copies of this data.
     */
    boolean diff(MessageData updateData, MessageData newData, MessageData deltaData)
            throws APIException {
        boolean differences = false;
        for (Map.Entry<RecordDataKey, RecordData> entry : theData.entrySet()) {
            RecordDataKey key = entry.getKey();
            RecordData baseRecord = entry.getValue();
            // The variable record is last in map order, so reaching its first key ends the fixed
            // part; its occurrences are handled below.
            if (theVariableRecordName != null && theVariableRecordName.equals(key.getRecordName())) {
                break;
            }
            RecordData updateRecord = updateData.get(key);
            RecordData newRecord = newData.get(key);
            RecordData deltaRecord = deltaData.get(key);
            if (baseRecord.diff(updateRecord, newRecord, deltaRecord)) {
                differences = true;
            }
        }
        RecordDataKey updateVarKey = updateData.getVarKey();
        // An update with no variable occurrences empties them in both the new state and the delta.
        // This counts as a change only if the base had some.
        if (updateVarKey == null) {
            if (theVarKey != null) {
                differences = true;
            }
            newData.clearVariableEntries();
            deltaData.clearVariableEntries();
        } else {
            if (diffVariable(updateVarKey, updateData.getVariableRecords(), newData, deltaData)) {
                differences = true;
            }
        }
        return differences;
    }

    /**
     * With the same last key, each occurrence is diffed field by field. Otherwise every occurrence
     * of the update replaces those in newData and goes into the delta in full.
     */
    boolean diffVariable(RecordDataKey updateVarKey, List<RecordData> updates,
            MessageData newData, MessageData deltaData) throws APIException {
        boolean differences = false;
        if (theVarKey != null && theVarKey.equals(updateVarKey)) {
            // replace any existing values
            newData.setVarKey(updateVarKey);
            deltaData.setVarKey(updateVarKey);
            for (int i = 0; i <= updateVarKey.getIndex(); i++) {
                RecordDataKey key = new RecordDataKey(updateVarKey.getRecordName(), (int) i);
                RecordData baseRecord = get(key);
                RecordData newRecord = newData.get(key);
                // Missing entries are seeded from the base: a full copy for the new state and a
                // blank copy for the delta.
                if (newRecord == null) {
                    newRecord = new RecordData(baseRecord, true);
                    newData.put(key, newRecord);
                }
                RecordData deltaRecord = deltaData.get(key);
                if (deltaRecord == null) {
                    deltaRecord = new RecordData(baseRecord, false);
                    deltaData.put(key, deltaRecord);
                }
                RecordData updateRecord = updates.get((int) i);
                if (baseRecord.diff(updateRecord, newRecord, deltaRecord)) {
                    differences = true;
                }
            }
        } else {
            // clear any existing and replace
            differences = true;
            newData.clearVariableEntries();
            deltaData.clearVariableEntries();

            newData.setVarKey(updateVarKey);
            deltaData.setVarKey(updateVarKey);

            // Old variable entries were removed first, so these puts append after the fixed
            // records and the variable record stays last in write order.
            for (int i = 0; i <= updateVarKey.getIndex(); i++) {
                RecordDataKey key = new RecordDataKey(updateVarKey.getRecordName(), (int) i);
                RecordData updateRecord = updates.get((int) i);
                // newData receives the update's own RecordData object, while the delta gets a
                // value copy.
                newData.put(key, updateRecord);
                deltaData.put(key, new RecordData(updateRecord, true));
            }
        }
        return differences;
    }

    RecordData get(RecordDataKey key) {
        return theData.get(key);
    }

    void put(RecordDataKey key, RecordData data) {
        theData.put(key, data);
    }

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
     * Returns occurrences 0 through theVarKey's index in order, or an empty list when theVarKey is
     * null.
     */
    List<RecordData> getVariableRecords() throws APIException {
        List<RecordData> vars = new ArrayList<RecordData>();
        if (theVarKey != null) {
            for (int i = 0; i <= theVarKey.getIndex(); i++) {
                RecordDataKey key = new RecordDataKey(theVarKey.getRecordName(), (int) i);
                vars.add(theData.get(key));                
            }
        }
        return vars;
    }

    void clearVariableEntries() throws APIException {
        if (theVarKey != null) {
            // Removes the indices below theVarKey's index here and theVarKey itself after the
            // loop, so occurrences 0 through index are all removed.
            for (int i = 0; i < theVarKey.getIndex(); i++) {
                RecordDataKey key = new RecordDataKey(theVarKey.getRecordName(), (int) i);
                theData.remove(key);
            }
            theData.remove(theVarKey);
            theVarKey = null;
        }
    }

    List<Record> asRecords() throws APIException {
        List<Record> records = new ArrayList<Record>();
        for (RecordData recordData : theData.values()) {
            records.add(recordData.toRecord());
        }
        return records;
    }
    
    @Override
    public String toString() {
        // Records are joined with "<RD>"; two records A and B give "A<RD>B".
        StringBuilder sb = new StringBuilder();
        boolean delimiter = false;
        for (RecordData recordData : theData.values()) {
            if (delimiter) {
                sb.append("<RD>");
            } else {
                delimiter = true;
            }
            sb.append(recordData.toString());
        }
        return sb.toString();
    }
}
