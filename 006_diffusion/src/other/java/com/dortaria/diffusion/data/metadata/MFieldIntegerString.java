package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;

import java.math.BigInteger;

/**
 * The implementation of a type safe integer string field on a record.
 * @see com.dortaria.diffusion.api.data.metadata.MField
 */
public final class MFieldIntegerString extends MFieldImpl {

    private static final long serialVersionUID = 1L;


    /**
     * Constructor. The user needs to remember to set the parent and
     * multiplicity of the field once it has been added to the topic
     * specification.
     * @param name The name of the field.
     */
    public MFieldIntegerString(String name) {
        this(name, null, null);
    }


    /**
     * Constructor specifying the parent and multiplicity of the field.
     * @param name The name of the field.
     * @param parent The parent record of this field.
     * @param multiplicity the multiplicity of this field within the parent.
     */
    public MFieldIntegerString(String name,
        MRecordImpl parent,
        Multiplicity multiplicity) {
        super(name, MDataType.INTEGER_STRING, parent, multiplicity);
        setInitialDefaultValue(getInitialDefaultValue());
    }


    /**
     * Constructor for use when parsing topic metadata on the server side.
     * @param field The JAXB representation of the field.
     * @param parent the parent record (possibly <code>null</code>).
     * @throws APIException if the default value cannot be parsed.
     */
    public MFieldIntegerString(JAXBField field, MRecordImpl parent)
        throws APIException {

        super(field, MDataType.INTEGER_STRING, parent);
    }


    @Override
    public boolean areEqual(Object source, Object target) {
        // BigInteger equality is by value. The "" empty marker never equals a number.
        return source.equals(target);
    }


    @Override
    public Object getInitialDefaultValue() {
        // Integer fields default to BigInteger zero, and this is also their value when reset to
        // the initial default.
        return BigInteger.ZERO;
    }


    @Override
    public Object parse(Object object) throws APIException {
        if (object == null) {
            return getDefaultValue();
        } else {
            try {
                final String stringValue = object.toString();
                // The empty string is accepted as "" only when empty values are allowed. Otherwise
                // BigInteger rejects it and APIException is thrown.
                if (allowsEmpty() && stringValue.equals("")) {
                    return "";
                }
                // Leading zeros are accepted, so "007" becomes 7. Text such as "1.0" throws
                // APIException.
                return new BigInteger(stringValue);
            } catch (Throwable ex) {
                throw new APIException(
                    "Unable to parse " + object + " as integer value",
                    ex);
            }
        }
    }


    @Override
    protected JAXBDataType getJaxbFieldType() {
        return JAXBDataType.INTEGER_STRING;
    }


    @Override
    public String toString() {
        return
            "Integer String: " + getName()
            ;
    }
}
