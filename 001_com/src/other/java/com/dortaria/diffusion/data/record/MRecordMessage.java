/*
 * Defines the top-level metadata for record-typed topic messages, whose children can only be
 * records, never fields. Before each record is added, the previous record is checked so that
 * variable-length data can only come at the very end of a message. New records are built as
 * MRecordRecord children, with single-required multiplicity by default. checkForEmpties is a
 * separate validation that rejects a message with no records, or any record with no fields.
 */
package com.dortaria.diffusion.data.record;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.MFieldImpl;
import com.dortaria.diffusion.data.metadata.MMessageImpl;
import com.dortaria.diffusion.data.metadata.MNodeImpl;
import com.dortaria.diffusion.data.metadata.MRecordImpl;

public final class MRecordMessage extends MMessageImpl {

    private static final long serialVersionUID = 1L;

    public MRecordMessage(String name) {
        super(name, TopicDataType.RECORD);
    }

    @Override
    protected void checkAddField(String name, MDataType dataType, Multiplicity m)
            throws APIException {
        throw new APIException("Top level fields may not be defined for record medadata");
    }

    @Override
    protected final MFieldImpl createField(String name, MDataType dataType, Multiplicity m)
            throws APIException {
        return null;
    }

    @Override
    protected void checkAddRecord(String name, Multiplicity m) throws APIException {
        // Fields are refused at this level, so every child is a record and the cast holds.
        MRecordImpl previousRecord = (MRecordImpl) this.lastChild();
        if (previousRecord != null) {
            // A record with a variable occurrence count must be last, because parsing reads its
            // occurrences until the message runs out.
            if (previousRecord.getMultiplicity().isVariable()) {
                throw new APIException("Can not add a new Record to Message " + this
                        + " as the previous Record has variable multiplicity");
                
            }
            // A trailing variable-multiplicity field in the previous record also has to stay at
            // the end of the message, so nothing may follow it.
            MNodeImpl lastField = previousRecord.lastChild();
            if (lastField != null && lastField.getMultiplicity().isVariable()) {
                throw new APIException("Can not add a new Record to Message " + this
                        + " as the last field in the previous Record has variable multiplicity");
            }
        }
    }

    @Override
    protected final MRecordImpl createRecord(String name, Multiplicity m)
            throws APIException {
        return new MRecordRecord(name, this, m);
    }

    @Override
    protected Multiplicity getDefaultChildMultiplicity() throws APIException {
        return Multiplicity.SINGLE_REQUIRED;
    }

    /**
     * Walks each record child and throws on the first one without fields; the casts are valid
     * because this message only holds records.
     */
    void checkForEmpties() throws APIException {
        if (childCount() == 0) {
            throw new APIException(this + " is an empty Metadata definition");
        }
        for (MNode childNode : this.childNodes()) {
            MRecord mRecord = (MRecord) childNode;
            if (mRecord.childCount() == 0) {
                throw new APIException(childNode + " within " + this + " is an empty Record definition");
            }
        }
    }
}
