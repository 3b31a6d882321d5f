package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.data.metadata.xml.JAXBField;

import java.math.BigInteger;

/**
 * This class represents a field of the INTEGER_STRING type. Here the
 * representation is always as string in the record.
 */
public final class MFieldIntegerString extends MFieldImpl {

    /** Serialization ID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a field for integer_string.
     * @param name Name of the field.
     * @param parent Parent record (null if this is the root record).
     * @param multiplicity Multiplicity of the field.
     */
    public MFieldIntegerString(
            String name,
            MRecordImpl parent,
            Multiplicity multiplicity) {
        super(name, MDataType.INTEGER_STRING, parent, multiplicity);
        // The initial default here is BigInteger.ZERO.
        setInitialDefaultValue(getInitialDefaultValue());
    }

    /** Recreates this MField from the jaxbField of the XML representation.
     * @param field field to recreate
     * @param parent parent record of this field
     * @throws APIException when something goes wrong
     */
    public MFieldIntegerString(JAXBField field, MRecordImpl parent)
    throws APIException {
        super(field, MDataType.INTEGER_STRING, parent);
    }

    /** {@inheritDoc} */
    public boolean areEqual(Object source, Object target) {
        // equals is type-sensitive: BigInteger 5 and the String "5" are unequal, and so are
        // BigInteger and "".
        return source.equals(target);
    }

    /** {@inheritDoc} */
    public Object getInitialDefaultValue() {
        return BigInteger.ZERO;
    }

    /** {@inheritDoc} */
    public Object parse(Object object) throws APIException {
        if (object == null) {
            return getDefaultValue();
        }
        try {
            String stringValue = object.toString();
            if (allowsEmpty() && stringValue.equals("")) {
                // The empty string is kept as a String and is returned only when empty values are
                // allowed.
                return "";
            }
            // "12" -> 12. Text such as "1.5", " 12" or "abc" is rejected and reported as
            // APIException.
            return new BigInteger(stringValue);
        } catch (Throwable ex) {
            throw new APIException(
                "Unable to parse " + object + " as integer value", ex);
        }
    }

    /**
     * Returning true writes a scale to XML, although parse here never uses it.
     */
    @Override
    protected boolean hasScale() {
        return true;
    }

    @Override
    protected JAXBDataType getJaxbFieldType() {
        return JAXBDataType.INTEGER_STRING;
    }

    @Override
    public String toString() {
        return "Integer String: " + getName();
    }
}
