package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.CustomFieldHandler;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.data.metadata.xml.JAXBField;
import com.dortaria.diffusion.data.metadata.xml.JAXBNode;

import java.math.BigInteger;

/**
 * This abstract base class is the base class for all types of fields. A field
 * is a MNode that represents a simple data type. The particular data type
 * depends on the data type of the subclass and is registered in the
 * constructor of this class.
 */
public abstract class MFieldImpl
        extends MNodeImpl
        implements MField {


    /** Serialization ID.*/
    private static final long serialVersionUID = 1L;

    /** The data type of the field. */
    private MDataType theDataType;

    /** The default value for this field. */
    private Object theDefaultValue;

    /** The scale of the field. */
    private int theScale = 2;

    /** Defines if this field allows empty */
    private boolean thisAllowsEmpty = false;

    /**
     * Creates a field with specified name, type and (parent) record.
     *
     * @param name The name of the field.
     * @param dataType The datatype of the field.
     * @param parent The record the field will belong to. If the field is a
     *        top-level record
     *        (which will occur with message field definitions) this parameter
     *        will be null.
     * @param multiplicity The multiplicity of the field.
     */
    public MFieldImpl(
            final String name,
            final MDataType dataType,
            final MRecordImpl parent,
            final Multiplicity multiplicity) {
        super(name, parent, multiplicity);
        theDataType = dataType;
    }

    /**
     * This constructor should be called by subclasses that load the field from
     * XML.
     * @param field The JAXBField containing the data that is being read form
     * the XML file.
     * @param type the type of the MField implementation.
     * @param parent the parent node of this field.
     * @throws APIException in case of something goes wrong.
     */
    MFieldImpl(
            final JAXBField field,
            final MDataType type,
            final MRecordImpl parent)
    throws APIException {
        // Scale must be set before the default is parsed, because decimal parsing rounds to the
        // scale.
        super(field, parent);
        theDataType = type;
        BigInteger scale = field.getScale();
        if (scale != null) {
            // intValue keeps only the low 32 bits of a larger BigInteger. Unlike setScale, a
            // negative value is accepted here.
            theScale = scale.intValue();
        }
        // This is read before the default is parsed, so that parse sees the field's allowsEmpty.
        Boolean allowsEmpty = field.isAllowsEmpty();
        if (allowsEmpty != null) {
            thisAllowsEmpty = allowsEmpty;
        }
        String defaultValue = field.getDefault();
        if (defaultValue != null) {
            // This calls the subclass's parse during construction, before subclass constructors
            // have run.
            theDefaultValue = parse(defaultValue);
        } else {
            theDefaultValue = getInitialDefaultValue();
        }
    }

    /**
     * Creates a new instance of MField with the given JAXBField representation.
     * @param field The JAXBField containing the data that is being read form
     * the XML file.
     * @param parent - The parent node of this field.
     * @return An new instance of MField with the given JAXBField.
     * @throws APIException in case of something goes wrong.
     */
    public static MFieldImpl create(
            final JAXBField field,
            final MRecordImpl parent)
    throws APIException {
        // This switch must list the same types as fromJAXBField. An unknown type gives a checked
        // APIException here, but a RuntimeException there.
        switch (field.getType()) {
        case STRING:
            return new MFieldString(field, parent);

        case INTEGER_STRING:
            return new MFieldIntegerString(field, parent);

        case CUSTOM_STRING:
            return new MFieldCustomString(field, parent);

        case DECIMAL_STRING:
            return new MFieldDecimalString(field, parent);

        default:
            throw new APIException(String.format(
                "Unknown enumerated value in mapping \"%s\"",
                field.getType()));
        }
    }

    /** Sets the default value.
     * This must not be done by the user but only from subclasses.
     * @param value The initial default value of this field.
     */
    final void setInitialDefaultValue(Object value) {
        // The value is stored as given, without passing through parse.
        theDefaultValue = value;
    }

    /** {@inheritDoc} */
    public final boolean isField() {
        return true;
    }

    /** {@inheritDoc} */
    public final boolean isRecord() {
        return false;
    }

    /** {@inheritDoc} */
    public final boolean isMessage() {
        return false;
    }

    /** {@inheritDoc} */
    public final MDataType getDataType() {
        return theDataType;
    }

    /** {@inheritDoc} */
    public final Object getDefaultValue() {
        return theDefaultValue;
    }

    /** {@inheritDoc} */
    public final void setDefaultValue(Object value) throws APIException {
        // A null value resets to the initial default, so the default is never set to null this
        // way.
        if (value == null) {
            theDefaultValue = getInitialDefaultValue();
        } else {
            theDefaultValue = parse(value);
        }
    }

    /** {@inheritDoc} */
    public final int getScale() {
        return theScale;
    }

    /** {@inheritDoc} */
    public final void setScale(int scale) {
        // A negative scale is ignored without any error.
        if (scale >= 0) {
            theScale = scale;
            try {
                // The default is parsed again so it matches the new scale, e.g. 1.25 at scale 1
                // becomes 1.3.
                theDefaultValue = parse(theDefaultValue);
            } catch (Exception ex) {
                // default value no longer parses: reset it to the initial one
                ex.printStackTrace();
                theDefaultValue = getInitialDefaultValue();
            }
        }
    }

    /** {@inheritDoc} */
    public final boolean allowsEmpty() {
        return thisAllowsEmpty;
    }

    /** {@inheritDoc} */
    public final void setAllowsEmpty(boolean allowsEmpty) {
        // The default is not parsed again, so an existing "" default stays in place after empty is
        // turned off.
        thisAllowsEmpty = allowsEmpty;
    }

    /** {@inheritDoc} */
    public String getCustomFieldHandlerClassName() {
        // Null means there is no custom handler; toJaxbObject then leaves out the class name.
        return null;
    }

    /** {@inheritDoc} */
    public CustomFieldHandler getCustomFieldHandler() {
        return null;
    }

    /**
     * Gets initial default value for this field. Every subclass must implement
     * this.
     * @return The initial default value of this field.
     */
    public abstract Object getInitialDefaultValue();

    /**
     * Parses the specified object and converts it to a well-defined value as
     * defined by the meaning of the data type of this field. The semantics
     * and the meaning of the specified object is equal for all data types. For
     * example for integers it must be a string, for type T it must be
     * an instance of class T, booleans must be boolean, ...
     * @param object the object to parse.
     * @return the parsed object. APIException is thrown otherwise.
     * @throws APIException in case the data is not of the expected type.
     */
    public abstract Object parse(Object object) throws APIException;

    /**
     * Checks two values (which are of this field's type) for equality.
     * @param source first value.
     * @param target second value.
     * @return true if values are equal (as defined by this type).
     */
    public abstract boolean areEqual(Object source, Object target);

    /**
     * Returns if this MField has a scale.
     * @return true if this MField as a scale, false otherwise.
     */
    protected boolean hasScale() {
        return false;
    }

    /**
     * Returns the type of the field.
     * @return the type of the field.
     */
    protected abstract JAXBDataType getJaxbFieldType();

    /** {@inheritDoc} */
    @Override
    public JAXBNode toJaxbObject() {
        JAXBField result = new JAXBField();
        super.fillJaxbObject(result);
        if (getDefaultValue() != null) {
            // The default is written as text and read back through parse when loading.
            result.setDefault(getDefaultValue().toString());
        }
        // Types that return false here write no scale, and on reload they keep the initial scale
        // of 2.
        if (hasScale()) {
            result.setScale(BigInteger.valueOf(getScale()));
        }
        if (hasCustomerFieldHandlerClassName()) {
            result.setCustomFieldHandlerClassName(getCustomFieldHandlerClassName());
        }
        // This is always written, even when false.
        result.setAllowsEmpty(allowsEmpty());
        result.setType(getJaxbFieldType());
        return result;
    }

    private boolean hasCustomerFieldHandlerClassName() {
        return null != getCustomFieldHandlerClassName();
    }

    /** Factory method for recreating MFields from a XML representation.
     * @param field the field to create from
     * @param parent the parent of the field to create
     * @return the new MField
     * @throws APIException in case creation of field fails
     */
    public static MField fromJAXBField(JAXBField field, MRecordImpl parent)
    throws APIException {
        switch (field.getType()) {
        case STRING:
            return new MFieldString(field, parent);
        case INTEGER_STRING:
            return new MFieldIntegerString(field, parent);
        case CUSTOM_STRING:
            return new MFieldCustomString(field, parent);
        case DECIMAL_STRING:
            return new MFieldDecimalString(field, parent);
        default:
            // Unlike create, the message shows the JAXBField class rather than the unknown type
            // value.
            throw new RuntimeException(
                "Unexpected class: " + field.getClass());
        }
    }
}
