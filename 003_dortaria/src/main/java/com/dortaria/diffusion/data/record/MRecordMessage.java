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
import com.dortaria.diffusion.data.metadata.xml.JAXBMessage;

/**
 * An {@link MNodeImpl} representing the 'top level' Message definition in a RECORD metadata definition.
 */
public final class MRecordMessage extends MMessageImpl {

    /**
     * Serialisation ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param name the name
     * 
     */
    public MRecordMessage(String name) {
        // Every record message is created as RECORD topic data.
        super(name, TopicDataType.RECORD);
    }

    /**
     * Constructor - from an existing {@link JAXBMessage}.
     * 
     * @param from the message to convert
     * @throws APIException if the conversion fails
     * 
     */
    public MRecordMessage(JAXBMessage from) throws APIException {
        super(from);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkAddField(String name, MDataType dataType, Multiplicity multiplicity) throws APIException {

        // Fields exist only inside records. Rejecting every top-level field here is what keeps
        // createField from being reached, and it guarantees that all children are records.
        throw new APIException("Top level fields may not be defined for record medadata");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final MFieldImpl createField(String name, MDataType dataType, Multiplicity multiplicity)
        throws APIException {

        // Won't be called...
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkAddRecord(String name, Multiplicity multiplicity) throws APIException {

        // Can't add a new Record if the previous Record has a variable multiplicity
        // Can't add a new Record after the previous Records last field has a variable multiplicity

        MRecordImpl previousRecord = (MRecordImpl) lastChild();

        // Only the last record needs checking. Together with the checks in MRecordRecord, this
        // keeps anything of variable multiplicity at the end of the message.
        if (previousRecord != null) {

            if (previousRecord.getMultiplicity().isVariable()) {
                throw new APIException("Can not add a new Record to Message " + this
                                               + " as the previous Record has variable multiplicity");
            }

            // A previous record with no fields passes this check.
            MNodeImpl lastField = previousRecord.lastChild();

            if ((lastField != null) && lastField.getMultiplicity().isVariable()) {
                throw new APIException("Can not add a new Record to Message "
                                               + this
                                               + " as the last field in the previous Record has "
                                               + "variable multiplicity");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final MRecordImpl createRecord(String name, Multiplicity multiplicity) throws APIException {

        // The cast in checkAddRecord and the one in checkForEmpties rely on every child added here
        // being a record.
        return new MRecordRecord(name, this, multiplicity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Multiplicity getDefaultChildMultiplicity() throws APIException {

        // Records added without a multiplicity are single and required.
        return (Multiplicity.SINGLE_REQUIRED);
    }

    /**
     * Checks for an empty metadata tree - this is either a message with no records, or a record with no fields.
     * 
     * @throws APIException if nothing is defined under the message
     */
    void checkForEmpties() throws APIException {

        // For example, a message with records A (two fields) and B (no fields) fails on B. A
        // message with no records fails here.
        if (this.childCount() == 0) {
            throw new APIException(this + " is an empty Metadata definition");
        }

        for (MNode childNode : childNodes()) {

            // The cast holds because top-level fields are always rejected.
            MRecord record = (MRecord) childNode;

            if (record.childCount() == 0) {
                throw new APIException(childNode + " within " + this + " is an empty Record definition");
            }
        }
    }

}
