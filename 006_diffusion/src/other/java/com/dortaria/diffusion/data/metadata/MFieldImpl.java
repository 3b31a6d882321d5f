package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.CustomFieldHandler;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

import java.math.BigInteger;

/**
 * The abstract base class for implementing a type safe field on a record. This
 * is an extension of the node.
 * @see com.dortaria.diffusion.api.data.metadata.MField
 */
public abstract class MFieldImpl
    extends MNodeImpl
    implements MField {

    private static final long serialVersionUID = 1L;
    private final MDataType theDataType;
    private Object theDefaultValue;
    private int theScale = 2;
    private boolean thisAllowsEmpty = false;


    /**
     * Constructor for use by subclasses.
     * @param name the simple name of this node.
     * @param dataType the data type of this field.
     * @param parent the parent record of this field.
     * @param multiplicity the multiplicity of this field within the parent.
     */
    MFieldImpl(String name,
        MDataType dataType,
        MRecordImpl parent,
        Multiplicity multiplicity) {

        super(name, parent, multiplicity);
        theDataType = dataType;
    }


    /**
     * Constructor for use by subclasses.
     * @param name the simple name of this node.
     * @param dataType the data type of this field.
     */
    MFieldImpl(String name, MDataType dataType) {
        this(name, dataType, null, null);
    }


    /**
     * Constructor for use when parsing topic metadata on the server side.
     * @param field The JAXB representation of the field.
     * @param dataType The data type of the field.
     * @param parent the parent record (possibly <code>null</code>).
     * @throws APIException if the default value cannot be parsed.
     */
    MFieldImpl(JAXBField field, MDataType dataType, MRecordImpl parent)
        throws APIException {

        super(field, parent);
        theDataType = dataType;
        initialiseFromJaxbField(field);
    }


    protected void initialiseFromJaxbField(JAXBField field) throws APIException {
        // If the scale is present, then use it.
        final BigInteger scale = field.getScale();
        if (scale != null) {
            // The scale is applied before the default is parsed, so a decimal default is rounded
            // to the XML scale.
            theScale = scale.intValue();
        }

        final Boolean allowsEmpty = field.isAllowsEmpty();
        if (allowsEmpty != null) {
            thisAllowsEmpty = allowsEmpty.booleanValue();
        }

        // If the default is present, then set it.
        final String defaultValue = field.getDefault();
        if (defaultValue != null) {
            // The default is parsed after allowsEmpty is applied from the XML, so parse sees the
            // field's own allowsEmpty value.
            theDefaultValue = parse(defaultValue);
        } else {
            theDefaultValue = getInitialDefaultValue();
        }
    }


    /**
     * Creates a field with information from a JAXB field definition loaded from
     * XML.
     * @param field The JAXB field object.
     * @param parent The parent of the new field.
     * @return the new field.
     * @throws APIException if the representation in the XML file cannot be
     *             converted.
     */
    public static MFieldImpl create(JAXBField field, MRecordImpl parent)
        throws APIException {

        // getType yields STRING when the XML has no type attribute.
        switch (field.getType()) {
        case STRING:
            return new MFieldString(field, parent);
        case INTEGER_STRING:
            return new MFieldIntegerString(field, parent);
        case CUSTOM_STRING:
            return new MFieldCustomString(field, parent);
        case DECIMAL_STRING:
            return new MFieldDecimalString(field, parent);
        // The default branch is reached only if a JAXBDataType constant is added without a case
        // here.
        default:
            throw new APIException(String.format(
                "Unknown enumerated value in mapping \"%s\"",
                field.getType()));
        }
    }

    
    /**
     * Used by subclasses to set the initial default value.
     * @param value the initial default value to set.
     */
    final void setInitialDefaultValue(Object value) {
        theDefaultValue = value;
    }


    @Override
    public final boolean isField() {
        return true;
    }


    @Override
    public final boolean isRecord() {
        return false;
    }


    @Override
    public final boolean isMessage() {
        return false;
    }


    @Override
    public final MDataType getDataType() {
        return theDataType;
    }


    @Override
    public final Object getDefaultValue() {
        return theDefaultValue;
    }


    @Override
    public final void setDefaultValue(Object value) throws APIException {
        // Null resets the value to the initial default. This differs from parse(null), which
        // returns the current default.
        if (value == null) {
            theDefaultValue = getInitialDefaultValue();
        } else {
            theDefaultValue = parse(value);
        }
    }


    @Override
    public final int getScale() {
        return theScale;
    }


    @Override
    public final void setScale(int scale) {
        // A negative scale is ignored without an error.
        if (scale >= 0) {
            theScale = scale;
            try {
                // The current default is re-parsed so it follows the new scale. For example, 1.25
                // at scale 1 becomes 1.3. If parsing fails, the default is reset to the initial
                // default.
                theDefaultValue = parse(theDefaultValue);
            } catch (Exception ex) {
                ex.printStackTrace();
                theDefaultValue = getInitialDefaultValue();
            }
        }
    }


    @Override
    public final boolean allowsEmpty() {
        return thisAllowsEmpty;
    }


    @Override
    public final void setAllowsEmpty(boolean allowsEmpty) {
        thisAllowsEmpty = allowsEmpty;
    }


    @Override
    public String getCustomFieldHandlerClassName() {
        return null;
    }


    @Override
    public CustomFieldHandler getCustomFieldHandler() {
        return null;
    }


    /**
     * @return an object representing the default value for this field when its
     *         value is otherwise undefined. This value must satisfy the
     *         {@link #areEqual(Object, Object)} method.
     * @see com.dortaria.diffusion.api.data.metadata.MField#
     *      getInitialDefaultValue()
     */
    public abstract Object getInitialDefaultValue();


    /**
     * @param object the object to parse
     * @return an object representing the contents of the object provided by the
     *         parameter.
     * @throws APIException if the object cannot be parsed.
     * @see 
     *      com.dortaria.diffusion.api.data.metadata.MField#parse(java.lang
     *       .Object)
     */
    public abstract Object parse(Object object) throws APIException;


    /**
     * @param source the first object to compare.
     * @param target the second object to compare.
     * @return true if and only if the objects represent the same value.
     * @see com.dortaria.diffusion.api.data.metadata.MField#areEqual
     *      (java.lang.Object, java.lang.Object)
     */
    public abstract boolean areEqual(Object source, Object target);


    /**
     * @return true if this field has a scale (typically only the decimal string
     *         field will).
     */
    protected boolean hasScale() {
        return false;
    }

    /**
     * @return the JAXB data type of this field.
     */
    protected abstract JAXBDataType getJaxbFieldType();


    @Override
    public final JAXBNode toJaxbObject() {
        final JAXBField result = new JAXBField();
        super.fillJaxbObject(result);
        // The default is written through toString, so a decimal 0.00 is written as "0.00" and
        // reads back through parse.
        if (getDefaultValue() != null) {
            result.setDefault(getDefaultValue().toString());
        }
        // Only fields that report a scale write one. The others leave the attribute absent.
        if (hasScale()) {
            result.setScale(BigInteger.valueOf(getScale()));
        }
        if (hasCustomerFieldHandlerClassName()) {
            result.setCustomFieldHandlerClassName(getCustomFieldHandlerClassName());
        }
        // allowsEmpty is always written, even when false, so the XML never relies on the reader's
        // default for it.
        result.setAllowsEmpty(allowsEmpty());
        result.setType(getJaxbFieldType());
        return result;
    }


    private boolean hasCustomerFieldHandlerClassName() {
        return null != getCustomFieldHandlerClassName();
    }


    @Override
    public boolean equals(Object other) {
        if (super.equals(other)) {
            final MFieldImpl otherField = (MFieldImpl) other;
            if (theDefaultValue != null) {
                return theDataType.equals(otherField.theDataType)
                    && (theScale == otherField.theScale)
                    && (thisAllowsEmpty == otherField.thisAllowsEmpty)
                    && theDefaultValue.equals(otherField.theDefaultValue);

            } else {
                return theDataType.equals(otherField.theDataType)
                    && (theScale == otherField.theScale)
                    && (thisAllowsEmpty == otherField.thisAllowsEmpty)
                    && (otherField.theDefaultValue == null);
            }
        } else {
            return false;
        }
    }


    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = hash * 37 + theDataType.hashCode();
        hash = hash * 37 + theScale;
        hash = hash * 37 + (thisAllowsEmpty ? 1 : 0);
        if(theDefaultValue != null) {
            hash = hash * 37 + theDefaultValue.hashCode();
        }
        return hash;
    }
}
