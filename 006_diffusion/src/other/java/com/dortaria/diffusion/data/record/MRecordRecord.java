/*
 * Defines one record within record metadata, holding only fields: string, decimal string and
 * integer string fields are created, while nested records and other data types are rejected.
 * checkAddField keeps variable multiplicity at the very end of the message, refusing a field after
 * a variable one and refusing a variable field when another record follows this one or when this
 * record repeats.
 */
package com.dortaria.diffusion.data.record;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.content.metadata.xml.JAXBRecord;
import com.dortaria.diffusion.data.metadata.MFieldDecimalString;
import com.dortaria.diffusion.data.metadata.MFieldImpl;
import com.dortaria.diffusion.data.metadata.MFieldIntegerString;
import com.dortaria.diffusion.data.metadata.MFieldString;
import com.dortaria.diffusion.data.metadata.MNodeImpl;
import com.dortaria.diffusion.data.metadata.MRecordImpl;

public final class MRecordRecord extends MRecordImpl {

    private static final long serialVersionUID = 1L;

    public MRecordRecord(String name) {
        // A standalone record with no parent, so the next-sibling check in checkAddField is
        // skipped.
        this(name, null, null);
    }

    MRecordRecord(String name, MRecordImpl parent, Multiplicity multiplicity) {
        super(name, parent, multiplicity);
    }

    public MRecordRecord(JAXBRecord record, MRecordImpl parent) throws APIException {
        super(record, parent);
    }

    @Override
    protected void checkAddField(String name, MDataType dataType, Multiplicity multiplicity) throws APIException {

        // Once the current last field has variable multiplicity, nothing may follow it.
        MNodeImpl lastChild = lastChild();

        if (lastChild != null && lastChild.getMultiplicity().isVariable()) {
            throw new APIException("Can not add field "
                + name
                + " after field "
                + lastChild
                + " which has variable multiplicity");
        }

        if (multiplicity.isVariable()) {

            // With records A then B in a message, adding a variable field to A fails here, while
            // adding it to B passes this check.
            MRecordImpl parent = (MRecordImpl) getParent();

            if (parent != null) {

                MNodeImpl nextSibling = parent.childAfter(this);

                if (nextSibling != null) {
                    throw new APIException("Can not add variable multiplicity field "
                        + name
                        + " to "
                        + this
                        + " as there is "
                        + "a record following");
                }
            }

            // A repeating record cannot take a variable field, checked whether or not the record
            // has a parent.
            if (getMultiplicity().isRepeating()) {
                throw new APIException("Can not add a variable field to a " + "repeating Record");
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected final MFieldImpl createField(String name, MDataType dataType, Multiplicity multiplicity) throws APIException {
        // Data types are compared by reference; any type other than these three throws.
        if (dataType == MDataType.STRING) {
            return new MFieldString(name, this, multiplicity);
        } else if (dataType == MDataType.DECIMAL_STRING) {
            return new MFieldDecimalString(name, this, multiplicity);
        } else if (dataType == MDataType.INTEGER_STRING) {
            return new MFieldIntegerString(name, this, multiplicity);
        } else {
            throw new APIException("Unsupported data type " + dataType);
        }

    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void checkAddRecord(String name, Multiplicity multiplicity) throws APIException {
        throw new APIException("Nested records are not supported");
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected final MRecordImpl createRecord(String name, Multiplicity multiplicity) throws APIException {
        // Sub Records not supported
        return null;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected final Multiplicity getDefaultChildMultiplicity() throws APIException {
        return Multiplicity.SINGLE_REQUIRED;
    }
}
