package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.data.metadata.xml.JAXBField;

/**
 * This class represents a field which represents data of String datatype.
 * String datatype is always default. Any type of object to be inserted to the
 * record is just converted to a string and inserted. This is the most
 * dangerous datatype but also the most convenient to use since there is no
 * casting or conversion necessary by the user.
 */
public final class MFieldString extends MFieldImpl {

    /** Serialization ID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a field of type String.
     * @param name Name of the field.
     * @param parent Parent record (null if this is the root record).
     * @param multiplicity Multiplicity of the field
     */
    public MFieldString(
            String name,
            MRecordImpl parent,
            Multiplicity multiplicity) {
        super(name, MDataType.STRING, parent, multiplicity);
        setInitialDefaultValue(getInitialDefaultValue());
        // New string fields allow empty values. Fields loaded from XML take the flag from the XML,
        // which is false when it is absent.
        setAllowsEmpty(true);
    }

    /** Recreates this MField from the jaxbField of the XML representation.
     * @param field field to recreate
     * @param parent parent record of this field
     * @throws APIException when something goes wrong
     */
    public MFieldString(JAXBField field, MRecordImpl parent)
    throws APIException {
        super(field, MDataType.STRING, parent);
    }

    /** {@inheritDoc} */
    public Object getInitialDefaultValue() {
        return "";
    }

    /** {@inheritDoc} */
    public Object parse(Object object) throws APIException {
        if (object == null) {
            // Null maps to the current default, not to the initial one.
            return getDefaultValue();
        }
        // Any object is accepted and stored as its toString text.
        return object.toString();
    }

    /** {@inheritDoc} */
    public boolean areEqual(Object source, Object target) {
        // Values are compared as text, so Integer 5 and "5" are equal.
        return source.toString().equals(target.toString());
    }

    @Override
    protected JAXBDataType getJaxbFieldType() {
        return JAXBDataType.STRING;
    }

    @Override
    public String toString() {
        return "String: " + getName();
    }
}
