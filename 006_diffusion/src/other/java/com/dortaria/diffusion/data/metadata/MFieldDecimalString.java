package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The implementation of a type safe decimal string field on a record.
 * @see com.dortaria.diffusion.api.data.metadata.MField
 */
public final class MFieldDecimalString extends MFieldImpl {

    private static final long serialVersionUID = 1L;


    /**
     * Constructor. The user needs to remember to set the parent and
     * multiplicity of the field once it has been added to the topic
     * specification.
     * @param name The name of the field.
     */
    public MFieldDecimalString(String name) {
        this(name, null, null);
    }


    /**
     * Constructor specifying the parent and multiplicity of the field.
     * @param name The name of the field.
     * @param parent The parent record of this field.
     * @param multiplicity the multiplicity of this field within the parent.
     */
    public MFieldDecimalString(String name,
        MRecordImpl parent,
        Multiplicity multiplicity) {

        super(name, MDataType.DECIMAL_STRING, parent, multiplicity);
        // This is called while the scale is still the default of 2, so the initial default becomes
        // 0.00.
        setInitialDefaultValue(getInitialDefaultValue());
    }


    /**
     * Constructor for use when parsing topic metadata on the server side.
     * @param field The JAXB representation of the field.
     * @param parent the parent record (possibly <code>null</code>).
     * @throws APIException if the default value cannot be parsed.
     */
    public MFieldDecimalString(JAXBField field, MRecordImpl parent)
        throws APIException {

        super(field, MDataType.DECIMAL_STRING, parent);
    }


    /**
     * compareTo ignores scale, so 1.0 and 1.00 are equal where BigDecimal.equals would say they
     * differ.
     */
    @Override
    public boolean areEqual(Object source, Object target) {
        try {
            if (allowsEmpty()) {
                // With empty values allowed, either side may be the "" string. Mixed values fall
                // back to text comparison, so "" never equals 0.00.
                if ((source instanceof BigDecimal)
                    && (target instanceof BigDecimal)) {
                    return ((BigDecimal) source)
                        .compareTo((BigDecimal) target) == 0;
                } else {
                    return source.toString().equals(target.toString());
                }
            } else {
                return ((BigDecimal) source).compareTo((BigDecimal) target) == 0;
            }
        } catch (Throwable ex) {
            return false;
        }
    }


    @Override
    public Object getInitialDefaultValue() {
        try {
            // For example, a scale of 2 gives 0.00. If setScale fails, an unscaled ZERO is
            // returned instead.
            return BigDecimal.ZERO.setScale(getScale(), RoundingMode.HALF_UP);
        } catch (Throwable ex) {
            return BigDecimal.ZERO;
        }
    }


    @Override
    public Object parse(Object object) throws APIException {
        // A null value yields the current default, not the initial default.
        if (object == null) {
            return getDefaultValue();
        } else {
            try {
                final String stringValue = object.toString();
                // The empty string is passed through as "" only when empty values are allowed.
                // Otherwise BigDecimal rejects it and APIException is thrown.
                if (allowsEmpty() && stringValue.equals("")) {
                    return "";
                }
                BigDecimal value = new BigDecimal(stringValue);
                // The value is rounded to the field's scale. With a scale of 2, "1.005" becomes
                // 1.01 and "3" becomes 3.00.
                value = value.setScale(getScale(), RoundingMode.HALF_UP);
                return value;
            } catch (Throwable ex) {
                throw new APIException(
                    "Unable to parse " + object + " as decimal value",
                    ex);
            }
        }
    }


    @Override
    protected JAXBDataType getJaxbFieldType() {
        return JAXBDataType.DECIMAL_STRING;
    }


    @Override
    protected boolean hasScale() {
        return true;
    }


    @Override
    public String toString() {
        return
            "Decimal String: " + getName() + " (scale=" + getScale() + ")"
            ;
    }
}
