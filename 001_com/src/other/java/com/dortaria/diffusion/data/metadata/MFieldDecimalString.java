package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A MField that represents a string that represents a decimal value.
 *
 */
public final class MFieldDecimalString extends MFieldImpl {

    /** The serial version ID */
    private static final long serialVersionUID = 1L;

    /**
     * Prepare a MField instance that declares a decimal number represented in string form.
     *
     * @param name The name of the field.
     * @param parent The message this field is part of.
     * @param multiplicity Whether the field repeats
     */
    public MFieldDecimalString(String name, MRecordImpl parent, Multiplicity multiplicity) {
        super(name, MDataType.DECIMAL_STRING, parent, multiplicity);
    }

    /**
     * @param source
     * @param target
     * @return True if the two values are equal
     */
    public boolean areEqual(Object source, Object target) {
        try {
            // compareTo ignores scale, so 1.0 and 1.00 are equal. A null or non-BigDecimal
            // argument gives false rather than an exception.
            return ((BigDecimal)source).compareTo((BigDecimal)target) == 0;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * @return The initial default value
     */
    public Object getInitialDefaultValue() {
        try {
            // Zero at the field's scale, e.g. scale 2 gives 0.00. Plain zero is used if the scale
            // cannot be applied.
            return BigDecimal.ZERO.setScale(getScale(), RoundingMode.HALF_UP);
        }
        catch (Throwable throwable) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * @param object
     * @return an appropriate representation for a {@link BigDecimal}
     * @throws APIException if the object cannot be converted
     *
     */
    public Object parse(Object object) throws APIException {
        if (object == null) {
            // Null gives the field's current default, not the initial default.
            return getDefaultValue();
        }
        try {
            BigDecimal value = new BigDecimal(object.toString());
            // Rounds half up to the field's scale: with scale 2, "1.005" becomes 1.01; with scale
            // 0, "2.5" becomes 3.
            value = value.setScale(getScale(), RoundingMode.HALF_UP);
            return value;
        }
        catch (Throwable throwable) {
            throw new APIException("Unable to parse " + object + " as decimal value", throwable);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.metadata.MFieldImpl#toString()
     */
    public String toString() {
        return "Decimal String: " + getName() + " (scale=" + getScale() + ")";
    }

}
