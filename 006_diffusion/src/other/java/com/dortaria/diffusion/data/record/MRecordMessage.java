/*
 * Defines record-type message metadata whose direct children are records: adding a top-level field
 * is always rejected, and each new record is built as an MRecordRecord. checkAddRecord guards the
 * order of records so that variable multiplicity can only sit at the end of the message, and
 * checkForEmpties lets a caller confirm that the definition and each of its records hold at least
 * one child.
 */
package com.dortaria.diffusion.data.record;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.content.metadata.xml.JAXBMessage;
import com.dortaria.diffusion.data.metadata.MFieldImpl;
import com.dortaria.diffusion.data.metadata.MMessageImpl;
import com.dortaria.diffusion.data.metadata.MNodeImpl;
import com.dortaria.diffusion.data.metadata.MRecordImpl;

public final class MRecordMessage extends MMessageImpl {

    private static final long serialVersionUID = 1L;

    public MRecordMessage(String name) {
        super(name, TopicDataType.RECORD);
    }

    public MRecordMessage(JAXBMessage jaxbMessage) throws APIException {
        super(jaxbMessage);
    }

    @Override
    protected void checkAddField(String name, MDataType dataType, Multiplicity multiplicity) throws APIException {
        throw new APIException("Top level fields may not be defined for record medadata");
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected final MFieldImpl createField(String name, MDataType dataType, Multiplicity multiplicity) throws APIException {
        // Fields cannot be directly added to record metadata
        return null;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void checkAddRecord(String name, Multiplicity multiplicity) throws APIException {

        // Only the last existing record matters: a new record may follow it only if neither it nor
        // its last field has variable multiplicity.
        MRecordImpl previousRecord = (MRecordImpl) lastChild();

        if (previousRecord != null) {

            if (previousRecord.getMultiplicity().isVariable()) {
                throw new APIException("Can not add a new Record to Message " + this +
                    " as the previous Record has variable multiplicity");
            }

            MNodeImpl lastField = previousRecord.lastChild();

            // For example, if the previous record ends with a variable-multiplicity field, no
            // second record can be added after it.
            if (lastField != null && lastField.getMultiplicity().isVariable()) {
                throw new APIException("Can not add a new Record to Message " + this +
                    " as the last field in the previous Record has " +
                    "variable multiplicity");
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected final MRecordImpl createRecord(String name, Multiplicity multiplicity) throws APIException {
        return new MRecordRecord(name, this, multiplicity);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected Multiplicity getDefaultChildMultiplicity() throws APIException {
        return Multiplicity.SINGLE_REQUIRED;
    }

    /**
     * Checks that the metadata and each of its records are not empty.
     *
     * @throws APIException
     *             if the metadata has no children or a record has no children.
     */
    void checkForEmpties() throws APIException {

        // An empty definition fails first; then records are checked in child order and the first
        // one with no fields stops the scan with an exception.
        if (childCount() == 0) {
            throw new APIException(this + " is an empty Metadata definition");
        }

        for (MNode childNode : childNodes()) {

            MRecord record = (MRecord) childNode;

            if (record.childCount() == 0) {
                throw new APIException(childNode + " within " + this + " is an empty Record definition");
            }
        }
    }
}
