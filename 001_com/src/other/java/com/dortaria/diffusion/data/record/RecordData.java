/*
 * Stores the values of one record occurrence as a list in field order. Each fixed field is
 * expanded into one slot per occurrence, and when the last field has variable multiplicity a final
 * slot holds a nested list of that field's values. Instances come from metadata defaults, from a
 * parsed Record, or as a full or blank copy. diff compares a base with an update: it writes the
 * update into a new-state record and only the changed values into a delta record, where "" marks
 * an unchanged value. getFlatValues flattens this layout into the string array used for messages
 * and Records.
 */
package com.dortaria.diffusion.data.record;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.data.metadata.MFieldImpl;
import com.dortaria.diffusion.data.metadata.MNodeImpl;
import com.dortaria.diffusion.data.metadata.MRecordImpl;

import java.util.ArrayList;
import java.util.List;

final class RecordData {

    private MRecordImpl theMetadata;
    private List<Object> theValues;
    /**
     * When true, the last element of theValues is a List and all the fixed slots come before it.
     */
    private boolean thisIsVariable    = false;

    /**
     * A record is variable-length exactly when its last field has variable multiplicity; a null
     * record or one without fields is not.
     */
    static boolean isVariableLength(MRecord record) {
        if (record != null) {
            MNodeImpl lastChild = ((MRecordImpl) record).lastChild();
            if (lastChild != null) {
                return lastChild.getMultiplicity().isVariable();
            }
        }
        return false;
    }

    RecordData(MRecordImpl metadata) {
        theMetadata = metadata;
        theValues = new ArrayList<Object>();
        List<MNode> childNodes = metadata.childNodes();
        int fixedCount = childNodes.size();
        thisIsVariable = isVariableLength(metadata);
        if (thisIsVariable) {
            fixedCount--;
        }
        // Each fixed field adds its default once per allowed occurrence; fields A (max 1) and B
        // (max 2) give [a, b, b].
        for (int i = 0; i < fixedCount; i++) {
            MFieldImpl mField = (MFieldImpl) childNodes.get(i);
            Object defaultValue = mField.getDefaultValue();
            for (int j = 0; j < mField.getMultiplicity().getMaximum(); j++) {
                theValues.add(defaultValue);
            }
        }
        if (thisIsVariable) {
            List<Object> values = new ArrayList<Object>();
            MFieldImpl mField = (MFieldImpl) childNodes.get(fixedCount);
            Object defaultValue = mField.getDefaultValue();
            // The variable tail starts with its minimum count of defaults, which can be an empty
            // list.
            for (int i = 0; i < mField.getMultiplicity().getMinimum(); i++) {
                values.add(defaultValue);
            }
            theValues.add(values);
        }
    }

    RecordData(Record record) throws APIException {
        theMetadata = (MRecordImpl) record.getMetadata();
        if (theMetadata == null) {
            throw new APIException("Record has no metadata");
        }
        theValues = new ArrayList<Object>();
        thisIsVariable = isVariableLength(theMetadata);
        // Each mapped field is either a single value or a List of repeated values. Fixed lists are
        // flattened into slots, while the final variable list, if any, is stored as one element.
        List<Object> recordFields = record.getMappedFields();
        int fixedCount = recordFields.size();
        if (thisIsVariable) {
            fixedCount--;
        }
        for (Object recordField : recordFields.subList(0, fixedCount)) {
            if (recordField instanceof List) {
                for (Object listField : (List<?>) recordField) {
                    theValues.add(listField);
                }
            } else {
                theValues.add(recordField);
            }
        }
        if (thisIsVariable) {
            theValues.add(recordFields.get(fixedCount));
        }
    }
    
    /**
     * With copyValues, nested variable lists are copied so that edits to the copy's tail do not
     * reach the source, while the values themselves are shared. Without it, every slot becomes ""
     * and the variable list keeps the source's length, giving a blank delta shape.
     */
    RecordData(RecordData copyFrom, boolean copyValues) {
        theMetadata = copyFrom.theMetadata;
        thisIsVariable = copyFrom.thisIsVariable;
        if (copyValues) {
            theValues = new ArrayList<Object>();
            for (Object value : copyFrom.theValues) {
                if (value instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Object> valueList = (List<Object>) value;
                    theValues.add(new ArrayList<Object>(valueList));
                } else {
                    theValues.add(value);
                }
            }
        } else {
            theValues = new ArrayList<Object>();
            int fixedCount = copyFrom.theValues.size();
            if (thisIsVariable) {
                fixedCount--;
            }
            for (int i=0; i < fixedCount; i++) {
                theValues.add("");
            }
            if (thisIsVariable) {
                @SuppressWarnings("unchecked")
                List<Object> copyList= (List<Object>) copyFrom.theValues.get(fixedCount);
                List<Object> varList = new ArrayList<Object>();
                for (int i=0; i < copyList.size(); i++) {
                    varList.add("");
                }
                theValues.add(varList);
            }
        }
    }
    
    void setValue(int index, Object value) {
        theValues.set(index, value);
    }
    
    Object getValue(int index) {
        return theValues.get(index);
    }
    
    /**
     * Precondition: thisIsVariable is true, so the last slot holds the variable list.
     */
    @SuppressWarnings("unchecked")
    List<Object> getVarValue() {
        return (List<Object>)theValues.get(theValues.size()-1);
    }
    
    void setVarValue(List<Object> value) {
        theValues.set(theValues.size()-1, value);
    }

    void writeToMessage(TopicMessage message) throws APIException {
        message.putRecord(getFlatValues());
    }

    /**
     * The array length is the fixed slots plus the variable list's size. For example, [x, y, [p,
     * q, r]] gives {x, y, p, q, r}, since 3 + 3 - 1 = 5. Every value is converted with toString,
     * so values must be non-null.
     */
    private String[] getFlatValues() {
        List<Object> variableValues = null;
        int fixedCount = theValues.size();
        String[] values;
        if(thisIsVariable) {
            variableValues = getVarValue();
            values = new String[theValues.size()+variableValues.size()-1];
            fixedCount--;
        } else {
            values = new String[theValues.size()];
        }
        for (int i=0; i < fixedCount; i++) {
            values[i] = theValues.get(i).toString();
        }
        if(thisIsVariable) {
            for (Object value : variableValues) {
                values[fixedCount] = value.toString();
                fixedCount++;
            }
        }
        return values;
    }

    Record toRecord() throws APIException {
        return new Record(theMetadata, getFlatValues());
    }

    /**
     * Metadata children are split into the fixed fields and the trailing variable field. newRecord
     * and deltaRecord must have the same slot layout as this record, because values are set by
     * slot index.
     */
    boolean diff(RecordData updateRecord, RecordData newRecord, RecordData deltaRecord)
            throws APIException {
        boolean differences = false;
        MFieldImpl mVarField = null;
        List<MNode> fixedNodes = theMetadata.childNodes();
        if (thisIsVariable) {
            mVarField = (MFieldImpl) fixedNodes.remove(fixedNodes.size() - 1);
        }
        if (diffFixed(fixedNodes, updateRecord, newRecord, deltaRecord)) {
            differences = true;
        }
        if (thisIsVariable) {
            if (diffVariable(mVarField, updateRecord, newRecord, deltaRecord)) {
                differences = true;
            }
        }
        return differences;
    }

    /**
     * fieldIndex walks the flat slots, advancing once per occurrence, so it matches the
     * constructors' layout. newRecord always gets the update's value. The delta gets "" when the
     * field's areEqual holds, and otherwise the new value, which also marks a difference.
     */
    private boolean diffFixed(List<MNode> fixedNodes, RecordData updateRecord, RecordData newRecord,
            RecordData deltaRecord) throws APIException {
        boolean differences = false;
        int fieldIndex = 0;
        for (MNode mFieldNode : fixedNodes) {
            MFieldImpl mField = (MFieldImpl) mFieldNode;
            for (int i = 0; i < mField.getMultiplicity().getMaximum(); i++) {
                Object baseValue = getValue(fieldIndex);
                Object newValue = updateRecord.getValue(fieldIndex);
                newRecord.setValue(fieldIndex, newValue);
                if (mField.areEqual(baseValue, newValue)) {
                    deltaRecord.setValue(fieldIndex, "");
                } else {
                    differences = true;
                    deltaRecord.setValue(fieldIndex, newValue);
                }
                fieldIndex++;
            }
        }
        return differences;
    }

    private boolean diffVariable(MFieldImpl mVarField, RecordData updateRecord,
            RecordData newRecord, RecordData deltaRecord) throws APIException {
        return diffVariable(mVarField, updateRecord.getVarValue(), newRecord, deltaRecord);
    }


    /**
     * Compares the whole lists first; if they are equal, the delta tail is reset to minimum-count
     * blanks and the new state gets a copy of the base list. Lists of different lengths are taken
     * whole: the delta shares the update's list object and the new state gets a copy.
     */
    boolean diffVariable(MFieldImpl mVarField, List<Object> updateVarValue, RecordData newRecord,
            RecordData deltaRecord) throws APIException {
        boolean differences = false;
        List<Object> baseVarValue = getVarValue();
        List<Object> deltaVarValue = deltaRecord.getVarValue();
        if (baseVarValue.equals(updateVarValue)) {
            deltaVarValue.clear();
            for (int i = 0; i < mVarField.getMultiplicity().getMinimum(); i++) {
                deltaVarValue.add("");
            }
            newRecord.setVarValue(new ArrayList<Object>(baseVarValue));
        } else {
            differences = true;
            // differences is already true here, so this per-element pass only decides which delta
            // slots stay blank.
            if (baseVarValue.size() == updateVarValue.size()) {
                List<Object> newVarValue = newRecord.getVarValue();
                for (int i=0; i < baseVarValue.size(); i++) {
                    Object baseValue = baseVarValue.get(i);
                    Object newValue = updateVarValue.get(i);
                    newVarValue.set(i, newValue);
                    if (mVarField.areEqual(baseValue, newValue)) {
                        deltaVarValue.set(i, "");
                    } else {
                        differences = true;
                        deltaVarValue.set(i, newValue);
                    }
                }
            } else {
                deltaRecord.setVarValue(updateVarValue);
                newRecord.setVarValue(new ArrayList<Object>(updateVarValue));
            }
        }
        return differences;
    }

    @Override
    public String toString() {
        // Flattened values are joined with "<FD>"; values a and b give "a<FD>b".
        StringBuilder sb = new StringBuilder();
        boolean delimiter = false;
        for (String value : getFlatValues()) {
            if (delimiter) {
                sb.append("<FD>");
            } else {
                delimiter = true;
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
