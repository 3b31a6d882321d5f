/*
 * A record node inside record metadata that holds only string-encoded fields of three data types
 * and never nested records. Its field check keeps variable multiplicity at the end. No field may
 * follow a variable field. A variable field is refused if any sibling follows this record in its
 * parent, or if the record itself repeats. Together with MRecordMessage's check when adding
 * records, this keeps any variable-length part at the tail of the message layout.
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

/**
   * Record within a Record message.
   */
  public final class MRecordRecord extends MRecordImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor for Records within Message.
     * 
     * @param pName Name of Record
     */
    public MRecordRecord(String pName) {
      // Parent and multiplicity are null here. With no parent, checkAddField skips its
      // following-record check.
      this(pName, null, null);
    }

    /**
     * Constructor for Records within Message.
     * 
     * @param pName Name of Record
     * @param pParent Parent node
     * @param pMultiplicity Multiplicity of Record
     */
    MRecordRecord(String pName, MRecordImpl pParent,
        Multiplicity pMultiplicity) {
      super(pName, pParent, pMultiplicity);
    }

    /**
     * Constructor. Build record from JAXB objects.
     * 
     * @param pRecord JAXB Record object
     * @param pParent Parent node
     * @throws APIException if the record cannot be built
     */
    public MRecordRecord(JAXBRecord pRecord, MRecordImpl pParent) throws APIException {
      super(pRecord, pParent);
    }

    @Override
    protected void checkAddField(String pName,
                                 MDataType pType,
                                 Multiplicity pMultiplicity)
        throws APIException {
      // A field after a variable-multiplicity field is refused. For example, with fields a then b
      // (variable), adding c throws.
      MNodeImpl lastField = lastChild();
      if (lastField != null && lastField.getMultiplicity().isVariable())
        throw new APIException("Can not add field " + pName + " after field "
            + lastField + " which has variable multiplicity");
      // The further rules apply only when the new field itself has variable multiplicity.
      if (pMultiplicity.isVariable()) {
        MRecordImpl parent = (MRecordImpl) getParent();
        if (parent != null) {
          // If another node follows this record in its parent, a variable field here would not be
          // at the end, so it is refused.
          MNodeImpl following = parent.childAfter(this);
          if (following != null)
            throw new APIException("Can not add variable multiplicity field " +
                pName + " to " + this +
                " as there is a record following");
        }
        // Even when it is the last record, a repeating record cannot hold a variable field.
        if (getMultiplicity().isRepeating())
          throw new APIException("Can not add a variable field to a repeating Record");
      }
    }

    @Override
    protected MFieldImpl createField(String pName,
                                     MDataType pType,
                                     Multiplicity pMultiplicity)
        throws APIException {
      // Each of the three string-encoded types maps to its own field class. Any other data type
      // throws.
      if (pType == MDataType.STRING)
        return new MFieldString(pName, this, pMultiplicity);
      else if (pType == MDataType.DECIMAL_STRING)
        return new MFieldDecimalString(pName, this, pMultiplicity);
      else if (pType == MDataType.INTEGER_STRING)
        return new MFieldIntegerString(pName, this, pMultiplicity);
      else
        throw new APIException("Unsupported data type " + pType);
    }

    @Override
    protected void checkAddRecord(String pName, Multiplicity pMultiplicity)
        throws APIException {
      // Throws on every call, so records hold only fields.
      throw new APIException("Nested records are not supported");
    }

    @Override
    protected MRecordImpl createRecord(String pName,
                                       Multiplicity pMultiplicity)
        throws APIException {
      return null;
    }

    @Override
    protected Multiplicity getDefaultChildMultiplicity() throws APIException {
      // Fields added without a chosen multiplicity become single and required.
      return Multiplicity.SINGLE_REQUIRED;
    }
  }
