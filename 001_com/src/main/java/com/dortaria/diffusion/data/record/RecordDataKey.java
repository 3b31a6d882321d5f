/*
 * Identifies one occurrence of a record within message data by record name and non-negative index,
 * rejecting a null name or a negative index when it is built. Equality compares name and index,
 * while hashing and the string form both use the precomputed display text, so equal keys always
 * hash alike.
 */
package com.dortaria.diffusion.data.record;

import com.dortaria.diffusion.api.APIException;

final class RecordDataKey {
    
    private String theRecordName;
    private int theIndex;
    private String theDisplayName;
    
    RecordDataKey(String name, int index) throws APIException {
        if (name == null) {
            throw new APIException("Null record name");
        }
        theRecordName = name;
        if (index < 0) {
            throw new APIException("Invalid record index " + index);
        }
        theIndex = index;
        // For name "Quote" and index 2 this gives "Quote(2)".
        theDisplayName = name + "(" + index + ")";
    }
    
    String getRecordName() {
        return theRecordName;
    }
    
    int getIndex() {
        return theIndex;
    }
    
    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof RecordDataKey)) {
            return false;
        }
        RecordDataKey them = (RecordDataKey) obj;
        return them.getRecordName().equals(theRecordName) && (them.getIndex() == theIndex);
    }
    
    @Override
    public int hashCode() {
        return theDisplayName.hashCode();
    }
    
    @Override
    public String toString() {
        return theDisplayName;
    }
}
