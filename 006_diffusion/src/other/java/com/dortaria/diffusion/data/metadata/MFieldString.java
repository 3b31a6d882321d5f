package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;

/**
 * The implementation of a type safe string field on a record.
 * @see com.dortaria.diffusion.api.data.metadata.MField
 */
public final class MFieldString extends MFieldImpl {

    private static final long serialVersionUID = 1L;


    /**
     * Constructor. The user needs to remember to set the parent and
     * multiplicity of the field once it has been added to the topic
     * specification.
     * @param name The name of the field.
     */
    public MFieldString(String name) {
        this(name, null, null);
    }


    /**
     * Constructor specifying the parent and multiplicity of the field.
     * @param name The name of the field.
     * @param parent The parent record of this field.
     * @param multiplicity the multiplicity of this field within the parent.
     */
    public MFieldString(String name,
        MRecordImpl parent,
        Multiplicity multiplicity) {
        super(name, MDataType.STRING, parent, multiplicity);
        setInitialDefaultValue(getInitialDefaultValue());
        // Fields built in code allow empty values. Fields from XML take allowsEmpty only from the
        // XML, which is false when the attribute is absent.
        setAllowsEmpty(true);
    }


    /**
     * Constructor for use when parsing topic metadata on the server side.
     * @param field The JAXB representation of the field.
     * @param parent the parent record (possibly <code>null</code>).
     * @throws APIException if the default value cannot be parsed.
     */
    public MFieldString(JAXBField field, MRecordImpl parent)
        throws APIException {

        super(field, MDataType.STRING, parent);
    }


    @Override
    public Object getInitialDefaultValue() {
        return "";
    }


    @Override
    public Object parse(Object object) throws APIException {
        // Null yields the current default. Any other object is stored as its toString text, so
        // this never throws.
        if (object == null) {
            return getDefaultValue();
        } else {
            return object.toString();
        }
    }


    @Override
    public boolean areEqual(Object source, Object target) {
        // The comparison is by text, so the string "1" and an Integer 1 compare as equal.
        return source.toString().equals(target.toString());
    }


    @Override
    protected JAXBDataType getJaxbFieldType() {
        return JAXBDataType.STRING;
    }


    @Override
    public String toString() {
        return
            "String: " + getName()
            ;
    }
}
