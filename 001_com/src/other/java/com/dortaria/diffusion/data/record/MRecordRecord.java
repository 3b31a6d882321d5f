/*
 * Defines one record inside record-message metadata, holding only string, decimal-string or
 * integer-string fields and no nested records. Each field addition is checked so that a
 * variable-multiplicity field can only be the last field of the last record in the message, and
 * only when that record does not repeat. New fields default to single-required multiplicity.
 */
package com.dortaria.diffusion.data.record;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.MFieldDecimalString;
import com.dortaria.diffusion.data.metadata.MFieldImpl;
import com.dortaria.diffusion.data.metadata.MFieldIntegerString;
import com.dortaria.diffusion.data.metadata.MFieldString;
import com.dortaria.diffusion.data.metadata.MNodeImpl;
import com.dortaria.diffusion.data.metadata.MRecordImpl;

public final class MRecordRecord extends MRecordImpl {

    private static final long serialVersionUID = 1L;
    
    public MRecordRecord(String name, MRecordImpl parent, Multiplicity m) {
        super(name, parent, m);
    }
    
    @Override
    protected void checkAddField(String name, MDataType dataType,
            Multiplicity m) throws APIException {
        // Once a variable field has been added, no further field may follow it in this record.
        MNodeImpl lastChild = this.lastChild();
        if (lastChild != null && lastChild.getMultiplicity().isVariable()) {
            throw new APIException("Can not add field " + name
                    + " after field " + lastChild
                    + " which has variable multiplicity");
        }
        if (m.isVariable()) {
            // The parent is the owning record message. A record after this one means this record
            // is not last, so a variable tail here would not sit at the end of the message.
            MNodeImpl nextSibling = ((MRecordImpl) this.getParent())
                    .childAfter(this);
            if (nextSibling != null) {
                throw new APIException(
                        "Can not add variable multiplicity field " + name
                                + " to " + this
                                + " as there is a record following");
            }
            // Together with the sibling check, a variable field is only accepted in a record that
            // is last and does not repeat.
            if (this.getMultiplicity().isRepeating()) {
                throw new APIException(
                        "Can not add a variable field to a repeating Record");
            }
        }
    }

    @Override
    protected final MFieldImpl createField(String name, MDataType dataType,
            Multiplicity m) throws APIException {
        // Only the three string-based types are accepted; any other type, including null, ends in
        // the APIException.
        if (dataType == MDataType.STRING) {
            return new MFieldString(name, this, m);
        } else if (dataType == MDataType.DECIMAL_STRING) {
            return new MFieldDecimalString(name, this, m);
        } else if (dataType == MDataType.INTEGER_STRING) {
            return new MFieldIntegerString(name, this, m);
        }
        else {
            throw new APIException("Unsupported data type " + dataType);
        }
    }
    @Override
    protected void checkAddRecord(String name, Multiplicity m)
            throws APIException {
        throw new APIException("Nested records are not supported");
    }
    @Override
    protected final MRecordImpl createRecord(String name, Multiplicity m)
            throws APIException {
        return null;
    }
    @Override
    protected final Multiplicity getDefaultChildMultiplicity()
            throws APIException {
        return Multiplicity.SINGLE_REQUIRED;
    }

}
