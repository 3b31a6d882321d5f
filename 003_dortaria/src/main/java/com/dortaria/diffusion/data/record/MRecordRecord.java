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
import com.dortaria.diffusion.data.metadata.xml.JAXBRecord;

/**
 * An {@link MNodeImpl} representing a 'normal' Record definition of a Message in a RECORD metadata definition.
 */
public final class MRecordRecord extends MRecordImpl {

    /**
     * Serialisation ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param name the name of the node
     * @param parent the parent {@link MRecordImpl}
     * @param multiplicity the {@link Multiplicity}
     * 
     */
    public MRecordRecord(String name, MRecordImpl parent, Multiplicity multiplicity) {
        super(name, parent, multiplicity);
    }

    /**
     * Constructor.
     * 
     * @param from the record
     * @param parent the parent
     * @throws APIException if the record can not be converted
     * 
     */
    public MRecordRecord(JAXBRecord from, MRecordImpl parent) throws APIException {
        super(from, parent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkAddField(String name, MDataType dataType, Multiplicity multiplicity) throws APIException {

        // Can't add a field after any child with variable multiplicity
        // Can't add a variable multiplicity child if a Record follows this one
        // Can't add a variable multiplicity child if this is a repeating Record

        MNodeImpl lastChild = lastChild();

        if (lastChild != null) {

            // After a field of variable multiplicity, no further field may be added to this
            // record.
            if (lastChild.getMultiplicity().isVariable()) {

                throw new APIException("Can not add field " + name + " after field " + lastChild
                                               + " which has variable multiplicity");
            }
        }

        if (multiplicity.isVariable()) {

            // A variable field is allowed only in the last record of the message. Otherwise the
            // record that follows would come after variable-length content.
            MNodeImpl nextSibling = ((MRecordImpl) getParent()).childAfter(this);

            if (nextSibling != null) {

                throw new APIException("Can not add variable multiplicity field " + name + " to " + this
                                               + " as there is a record following");

            }

            // A repeating record may not contain a variable field.
            if (getMultiplicity().isRepeating()) {
                throw new APIException("Can not add a variable field to a repeating Record");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final MFieldImpl createField(String name, MDataType dataType, Multiplicity multiplicity)
        throws APIException {

        // Factory for all MFields

        if (dataType == MDataType.STRING) {
            // Only these three data types can be fields of a record. Any other type is rejected
            // below.
            return new MFieldString(name, this, multiplicity);
        }

        if (dataType == MDataType.DECIMAL_STRING) {
            return new MFieldDecimalString(name, this, multiplicity);
        }

        if (dataType == MDataType.INTEGER_STRING) {
            return new MFieldIntegerString(name, this, multiplicity);
        }

        throw new APIException("Unsupported data type " + dataType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkAddRecord(String name, Multiplicity multiplicity) throws APIException {

        // Nested Records are not supported!

        throw new APIException("Nested records are not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final MRecordImpl createRecord(String name, Multiplicity multiplicity) throws APIException {

        // Won't be called...

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Multiplicity getDefaultChildMultiplicity() throws APIException {

        // Fields added without a multiplicity are single and required.
        return (Multiplicity.SINGLE_REQUIRED);
    }

}
