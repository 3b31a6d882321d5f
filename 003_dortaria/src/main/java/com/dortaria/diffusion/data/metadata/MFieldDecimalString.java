package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.data.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.data.metadata.xml.JAXBField;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * This class represents a field of the decimal type. Here the representation
 * is always as string in the record.
 */
public final class MFieldDecimalString extends MFieldImpl {

    /** Serialization ID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a field for decimal.
     * @param name Name of the field.
     * @param parent Parent record (null if this is the root record).
     * @param multiplicity Multiplicity of the field.
     */
    public MFieldDecimalString(
            String name,
            MRecordImpl parent,
            Multiplicity multiplicity) {
        super(name, MDataType.DECIMAL_STRING, parent, multiplicity);
        // At this point the scale is still the field's initial 2, so the default becomes 0.00.
        setInitialDefaultValue(getInitialDefaultValue());
    }

    /** Recreates this MField from the jaxbField of the XML representation.
     * @param field field to recreate
     * @param parent parent record of this field
     * @throws APIException when something goes wrong
     */
    public MFieldDecimalString(JAXBField field, MRecordImpl parent)
    throws APIException {
        super(field, MDataType.DECIMAL_STRING, parent);
    }

    /** {@inheritDoc} */
    public boolean areEqual(Object source, Object target) {
        try {
            // With empty allowed, parse can return "" instead of a BigDecimal. Mixed values are
            // compared as text, so "" and 0.00 compare "" with "0.00" and are unequal.
            if (allowsEmpty()) {
                if (source instanceof BigDecimal
                    && target instanceof BigDecimal) {
                    // compareTo ignores scale: 1.0 and 1.00 are equal here, although
                    // BigDecimal.equals would say they differ.
                    return ((BigDecimal)source)
                        .compareTo((BigDecimal)target) == 0;
                } else {
                    return source.toString().equals(target.toString());
                }
            } else {
                return ((BigDecimal)source).compareTo((BigDecimal)target) == 0;
            }
        } catch (Throwable ex) {
            // Any failure, such as a null or a value of another type, counts as not equal.
            return false;
        }
    }

    /** {@inheritDoc} */
    public Object getInitialDefaultValue() {
        try {
            // Zero is scaled to the field's scale, e.g. scale 3 gives 0.000.
            return (BigDecimal.ZERO).setScale(
                getScale(), RoundingMode.HALF_UP);
        } catch (Throwable ex) {
            return BigDecimal.ZERO;
        }
    }

    /** {@inheritDoc} */
    public Object parse(Object object) throws APIException {
        if (object == null) {
            // Null maps to the current default, not to the initial one.
            return getDefaultValue();
        }
        try {
            String stringValue = object.toString();
            if (allowsEmpty() && stringValue.equals("")) {
                // The empty string is kept as a String, not converted to a BigDecimal.
                return "";
            }
            BigDecimal value = new BigDecimal(stringValue);
            // Scale 2 with HALF_UP gives "1.005" -> 1.01, "1.004" -> 1.00 and "-1.005" -> -1.01.
            // Shorter inputs are padded, so "3" -> 3.00.
            value = value.setScale(getScale(), RoundingMode.HALF_UP);
            return value;
        } catch (Throwable ex) {
            // This covers non-numeric text, and also "" when empty is not allowed.
            throw new APIException(
                "Unable to parse " + object + " as decimal value", ex);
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
        return "Decimal String: " + getName() + " (scale=" + getScale() + ")";
    }
}
