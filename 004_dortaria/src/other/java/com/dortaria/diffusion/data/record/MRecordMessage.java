/*
 * Metadata root for a record-type topic, whose children may only be records, each built as an
 * MRecordRecord. It overrides the base class's check and create hooks. Top-level fields are always
 * rejected. A new record is refused once the previous record, or that record's last field, has
 * variable multiplicity, so variable length is kept to the tail of the layout. checkForEmpties
 * rejects a definition that has no records, or that has any record with no fields.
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

/**
* Message for Record metadata. 
* <p> This is for use with the Record topic type.
*/
public final class MRecordMessage extends MMessageImpl {
  private static final long serialVersionUID = 1L;

  /**
   * Constructor. Create empty metadata for a Message topic.
   * 
   * @param pTopicName Name of the associated Message topic
   */
  public MRecordMessage(String pTopicName) {
    // Passing TopicDataType.RECORD ties this metadata to the Record topic type.
    super(pTopicName, TopicDataType.RECORD);
  }

  /**
   * Constructor. Build metadata from JAXB objects.
   * 
   * @param pMessage JAXB Message object
   * @throws APIException if the metadata cannot be built
   */
  public MRecordMessage(JAXBMessage pMessage) throws APIException {
    super(pMessage);
  }

  @Override
  protected void checkAddField(String pName,
                               MDataType pType,
                               Multiplicity pMultiplicity)
      throws APIException {
    // Throws on every call, so fields can only live inside records, never directly under the
    // message.
    throw new APIException("Top level fields may not be defined for record "
        + "medadata");
  }

  @Override
  protected MFieldImpl createField(String pName,
                                   MDataType pType,
                                   Multiplicity pMultiplicity)
      throws APIException {
    return null;
  }

  @Override
  protected void checkAddRecord(String pName, Multiplicity pMultiplicity)
      throws APIException {
    // The cast relies on every child being a record.
    MRecordImpl lastRecord = (MRecordImpl) lastChild();
    if (lastRecord != null) {
      // Refusing a record after one of variable multiplicity means only the last record may vary
      // in count.
      if (lastRecord.getMultiplicity().isVariable()) {
        throw new APIException("Can not add a new Record to Message "
            + this
            + " as the previous Record has variable multiplicity");
      }
      // The add is also refused when the previous record ends in a variable field. For example,
      // with record A holding fields x then y (variable), adding record B fails here.
      MNodeImpl lastLastField = lastRecord.lastChild();
      if (lastLastField != null
          && lastLastField.getMultiplicity().isVariable()) {
        throw new APIException("Can not add a new Record to Message "
            + this
            + " as the last field in the previous Record has variable "
            + "multiplicity");
      }
    }
  }

  @Override
  protected MRecordImpl createRecord(String pName, Multiplicity pMultiplicity)
      throws APIException {
    return new MRecordRecord(pName, this, pMultiplicity);
  }

  @Override
  protected Multiplicity getDefaultChildMultiplicity() throws APIException {
    // Records added without a chosen multiplicity become single and required.
    return Multiplicity.SINGLE_REQUIRED;
  }
  
  /**
   * Checks one level only: the message needs at least one record, and each record needs at least
   * one field. It throws on the first empty one found.
   */
  void checkForEmpties() throws APIException {
    if (childCount() == 0)
      throw new APIException(this + " is an empty Metadata definition");
    for (MNode lNode : childNodes()) {
      MRecord lRecord = (MRecord) lNode;
      if (lRecord.childCount() == 0)
        throw new APIException(lNode + " within " + this + " is an empty Record definition");
    }
  }
}
