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

/**
 *  Holds the field values of one record. Each fixed field occurrence is
 *  stored as a single value; if the last field of the record has a variable
 *  multiplicity, its values are stored as a list at the end of the values.
 */
final class RecordData {

    /**
     * The record metadata.
     */
    private MRecordImpl     theMetadata;

    /**
     * The field values; the last entry is a list if the record is
     * variable.
     */
    private List<Object>    theValues;

    /**
     * True if the metadata for this record indicates that this
     * record can have variable values.
     */
    private boolean         thisIsVariable = false;

    /** 
     * The value used for empty Data Items.
     */
    private String          theEmptyValue;


    /**
     * Static utility to determine whether a record is of variable length.
     * @param rec The MRecord object to be inspected.
     * @return <code>true</code> if the last field of the record has a variable multiplicity.
     */
    static boolean isVariableLength(MRecord rec) {
        // A null record, or one with no fields, counts as not variable.
        if (rec != null) {
            // Only the last field is checked; a variable field in any other position is not
            // treated as variable.
            MNodeImpl lastField = ((MRecordImpl) rec).lastChild();
            if (lastField != null) {
                return lastField.getMultiplicity().isVariable();
            }
        }
        return false;
    }



    /**
     * Constructs a record from the metadata, using the default field values.
     * For a variable last field, the minimum number of occurrences is
     * created.
     * 
     * @param metadata The metadata describing the record.
     * @param emptyValue The value to be used for indicating that a Data Item is empty.
     */
    RecordData(MRecordImpl metadata, String emptyValue) {
        theMetadata = metadata;
        theEmptyValue = emptyValue;
        theValues = new ArrayList<Object>();
        List<MNode> childNodes = metadata.childNodes();
        final int fixedCount;
        MFieldImpl mField;
        Object defaultValue;
        final List<Object> values;
        fixedCount = childNodes.size();
        thisIsVariable = isVariableLength(metadata);
        int adjustedMax = 0;
        if (thisIsVariable) {
            // The variable last field is held as one list at the end, so it is left out of the
            // fixed loop.
            adjustedMax = fixedCount - 1;
        }
        else {
            adjustedMax = fixedCount;
        }
        for (int i = 0; i < adjustedMax; i++) {
            mField = (MFieldImpl)childNodes.get(i);
            defaultValue = mField.getDefaultValue();
            // Each fixed field takes getMaximum slots in the flat list. For example, fields with
            // maxima 2 and 3 give 5 values.
            for (int j=0; j < mField.getMultiplicity().getMaximum(); j++) {
                addValue(defaultValue);
            }
        }
        if (thisIsVariable) {
            values = new ArrayList<Object>();
            mField = (MFieldImpl)childNodes.get(adjustedMax);
            defaultValue = mField.getDefaultValue();
            // The variable default skips addValue, so the empty string substitution is done here.
            if ("".equals(defaultValue)) {
                defaultValue = theEmptyValue;
            }
            int minimum = mField.getMultiplicity().getMinimum();
            for (int i=0; i<minimum; i++) {
                values.add(defaultValue);
            }
            theValues.add(values);
        }
    }



    /**
     * Creates a <code>RecordData</code> instance from a <code>Record</code>,
     * from which the record metadata is also obtained.
     * @param record The Diffusion Record instance that will be parsed for field values.
     * @param emptyValue The value to be used for indicating that a Data Item is empty.
     * @throws APIException If the record has no metadata.
     */
    RecordData(Record record, String emptyValue) throws APIException {
        // Metadata is cast before the null check, and a null result is rejected.
        theMetadata = (MRecordImpl) record.getMetadata();
        if (theMetadata == null) {
            throw new APIException("Record has no metadata");
        }
        theEmptyValue = emptyValue;
        theValues = new ArrayList<Object>();
        List<Object> recordData;
        
        thisIsVariable = isVariableLength(theMetadata);
        recordData = record.getMappedFields();
        // When the record is variable, the last mapped field is taken to be the list of variable
        // values.
        int adjustedMax = recordData.size();
        if (thisIsVariable) {
            adjustedMax -= 1;
        }
        for (int i = 0; i < adjustedMax; i++) {
            // Nested lists are flattened by addValue.
            addValue(recordData.get(i));
        }
        if (thisIsVariable) {
            // The list from the record is stored as is, and its empty strings are replaced in
            // place.
            addVariableValue(recordData.get(adjustedMax));
        }

    }



    /**
     * Copy constructor for use in delta messages and the message diff
     * mechanism.
     * @param copyFrom The RecordData instance to be copied.
     * @param copyValues Dictates whether to copy the values from the instance
     *              that is being copied, or to set up a record of empty values
     *              of the same size.
     */
    RecordData(RecordData copyFrom, boolean copyValues) {
        theMetadata = copyFrom.theMetadata;
        theEmptyValue = copyFrom.theEmptyValue;
        thisIsVariable = copyFrom.thisIsVariable;

        if (copyValues) {
            theValues = new ArrayList<Object>();
            for (Object o : copyFrom.theValues) {
                if (o instanceof List<?>) {
                  // The variable list is copied so the copy can change it without touching the
                  // source; other values are shared.
                  theValues.add(new ArrayList<Object>((List<Object>) o));
                } else {
                    theValues.add(o);
                }
            }
        } else {
            theValues = new ArrayList<Object>();
            final List<Object> copyList;
            // The empty copy keeps the same shape. For example, 4 fixed values and a variable list
            // of 2 give 4 empty values and a list of 2 empty values.
            int adjustedMax = copyFrom.theValues.size();
            if (thisIsVariable) {
                adjustedMax -= 1;
            }
            for (int i = 0; i < adjustedMax; i++) {
                theValues.add(theEmptyValue);
            }
            if (thisIsVariable) {
                copyList = (List<Object>)copyFrom.theValues.get(adjustedMax);
                List<Object> varList = new ArrayList<Object>();
                for (int i = 0; i < copyList.size(); i++) {
                    varList.add(theEmptyValue);
                }
                theValues.add(varList);
            }
        }

    }



    /**
     * Adds a value to the values list, flattening lists. An empty string is
     * stored as the empty value.
     * @param value The new field value.
     */
    private void addValue(Object value) {
        // The recursion flattens nested lists to any depth.
        if (value instanceof List<?>) {
            List<Object> list = (List<Object>) value;
            for (Object listField : list) {
                addValue(listField);
            }
        }
        else {
            if ("".equals(value)) {
                theValues.add(theEmptyValue);
            }
            else {
                theValues.add(value);
            }
        }
    }



    /**
     * Adds the list of variable field values, replacing empty strings in it
     * with the empty value.
     * @param o The variable-length field value.
     */
    private void addVariableValue(Object o) {
        List<Object> list = (List<Object>)o;
        for (int i=0; i<list.size(); i++) {
            Object listEntry = list.get(i);
            if ("".equals(listEntry)) {
                list.set(i, theEmptyValue);
            }
        }
        theValues.add(list);
    }



    /**
     * Sets a value in the data item list at the given position.
     * @param i The index in the values list to be set from the supplied value.
     * @param o The replacement object.
     */
    void setValue(int i, Object o) {
        theValues.set(i, o);
    }



    /**
     * Retrieves a value from the instance data.
     * @param i The index in the data items list to be read from.
     * @return The retrieved object.
     */
    Object getValue(int i) {
        return theValues.get(i);
    }



    @SuppressWarnings("unchecked")
    List<Object> getVarValue() {
        // This assumes the last value is the variable list, which holds only when thisIsVariable
        // is true.
        return (List<Object>)theValues.get(theValues.size()-1);
    }

    void setVarValue(List<Object> list) {
        theValues.set(theValues.size()-1, list);
    }


    /**
     * Writes the instance data to a Diffusion topic message object.
     * @param message The TopicMessage instance where the data is to be put.
     * 
     * @throws APIException
     */
    void writeToMessage(TopicMessage message) throws APIException {
        message.putRecord(getFlatValues());
    }

    /**
     * Flattens the values down to a simple String array, with the variable
     * field values appended after the fixed ones.
     * @return The String array representation of the data.
     */
    private String[] getFlatValues() {
        int adjustedMax = theValues.size();
        final String[] data;
        List<Object> varList = null;
        if (thisIsVariable) {
            varList = getVarValue();
            // The slot taken by the list is replaced by its contents. For example, 3 fixed values
            // plus a list of 4 means theValues size 4 and an array of 4+4-1=7.
            data = new String[theValues.size() + varList.size() - 1];
            adjustedMax -= 1;
        }
        else {
            data = new String[theValues.size()];
        }
        for (int i = 0; i < adjustedMax; i++) {
            data[i] = theValues.get(i).toString();
        }
        if (thisIsVariable) {
            for (Object o : varList) {
                // Variable values are appended after all fixed values.
                data[adjustedMax] = o.toString();
                adjustedMax ++;
            }
        }
        return data;
    }


    /**
     * Creates a Diffusion Record object from the data.
     *
     * @return The requested record.
     */
    Record toRecord()  throws APIException{
        return new Record(theMetadata, getFlatValues());
    }


    /**
     * Compares this (base) instance with the update record, setting the
     * update values into the new record and the differences into the delta
     * record.
     * 
     * @param baseData The update record to compare with.
     * @param updateData The record receiving the new base values.
     * @param newData The record to be built up with the delta content.
     * @return true if any differences were found.
     * @throws APIException
     */
    boolean diff(RecordData baseData, RecordData updateData, RecordData newData) throws APIException {
        boolean differences = false;
        MFieldImpl mVarField = null;
        List<MNode> fixedNodes = theMetadata.childNodes();

        if (thisIsVariable) {
            // The variable field is taken off the end of the list so that diffFixed sees only
            // fixed fields.
            mVarField = (MFieldImpl)fixedNodes.remove(fixedNodes.size()-1);
        }

        if (diffFixed(fixedNodes, baseData, updateData, newData)) {
            differences = true;
        }
        if (thisIsVariable && diffVariable(mVarField, baseData, updateData, newData)) {
            differences = true;
        }
        return differences;
    }



    /**
     * fieldIndex walks the flat values in construction order, getMaximum slots per field. Every
     * update value goes into updateData whether or not it changed.
     */
    private boolean diffFixed(List<MNode> fixedNodes, RecordData baseData, RecordData updateData, RecordData newData) throws APIException {
        boolean differences = false;
        int fieldIndex = 0;
        for (MNode mFieldNode : fixedNodes) {
            MFieldImpl mField = (MFieldImpl)mFieldNode;
            for (int i=0; i < mField.getMultiplicity().getMaximum(); i++) {
                final Object oldValue = getValue(fieldIndex);
                final Object newValue = baseData.getValue(fieldIndex);
                updateData.setValue(fieldIndex, newValue);
                if (mField.areEqual(oldValue, newValue)) {
                    // An empty string, not the empty value, marks an unchanged value in the delta.
                    newData.setValue(fieldIndex, "");
                } else {
                    differences = true;
                    newData.setValue(fieldIndex, newValue);
                }
                fieldIndex++;
            }
        }
        return differences;
    }


    private boolean diffVariable(MFieldImpl mVarField, RecordData baseData, RecordData updateData, RecordData newData) throws APIException {
        return diffVariable(mVarField, baseData.getVarValue(), updateData, newData);
    }


    boolean diffVariable(MFieldImpl mVarField, List<Object> baseValue, RecordData updateData, RecordData newData) throws APIException {
        boolean differences = true;
        List<Object> oldValue2 = getVarValue();
        List<Object> newVarValue = newData.getVarValue();
        // The result depends on List.equals over the whole list. areEqual below only shapes the
        // delta content.
        if (oldValue2.equals(baseValue)) {
            differences = false;
        }
        // The new base takes the update's list itself, not a copy.
        updateData.setVarValue(baseValue);
        int i = 0;
        // newData's list must already have at least as many entries as the old list, since set is
        // used for those slots. For example, 2 old values and 3 update values compare two slots
        // and append the third.
        if (baseValue.size() >= oldValue2.size()) {
            for (; i<oldValue2.size(); i++) {
                final Object oldValue = oldValue2.get(i);
                final Object newValue = baseValue.get(i);
                if (mVarField.areEqual(oldValue, newValue)) {
                    newVarValue.set(i, "");
                } else {
                    newVarValue.set(i, newValue);
                }
            }
            for (; i<baseValue.size(); i++) {
                // Extra field values
                newVarValue.add(baseValue.get(i));
            }
        } else {
            // A shorter update puts the whole update list into the delta, the same instance held
            // by the new base.
            newData.setVarValue(baseValue);
        }
        return differences;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        boolean delimiter = false;
        for (String value : getFlatValues()) {
            if (delimiter) {
                sb.append("<FD>");
            }
            else {
                delimiter = true;
            }
            // theEmptyValue must be non-null here; empty values are written as "<EF>".
            if (theEmptyValue.equals(value)) {
                sb.append("<EF>");
            }
            else {
                sb.append(value);
            }
        }
        return sb.toString();
    }


}
