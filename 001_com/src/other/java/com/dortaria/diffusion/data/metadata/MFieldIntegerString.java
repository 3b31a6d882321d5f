package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;

/**
 * A MField that represents a string that represents a integer value.
 *
 */
public final class MFieldIntegerString extends MFieldImpl {

    /** The serial version ID */
    private static final long serialVersionUID = 1L;

    /**
     * Prepare a MField instance that declares a integer number represented in string form.
     *
     * @param name The name of the field.
     * @param parent The message this field is part of.
     * @param multiplicity Whether the field repeats or not.
     */
    public MFieldIntegerString(String name, MRecordImpl parent, Multiplicity multiplicity) {
        super(name, MDataType.INTEGER_STRING, parent, multiplicity);
    }

    /**
     * @param source
     * @param target
     * @return True if the two values are equal
     */
    public boolean areEqual(Object source, Object target) {
        // Uses equals, so an Integer and a Long of the same value differ. A null source throws
        // NullPointerException.
        return source.equals(target);
    }

    /**
     * @return The initial default value
     */
    public Object getInitialDefaultValue() {
        // Same type that parse returns, so equals-based comparison works between the default and
        // parsed values.
        return new Integer(0);
    }

    /**
     *
     * @param object
     * @return an appropriate representation for a {@link Integer}
     * @throws APIException if the object cannot be converted
     */
    public Object parse(Object object) throws APIException {
        if (object == null) {
            return getDefaultValue();
        }
        try {
            // Accepts only an optional sign and decimal digits in int range. "1.0", " 5" and
            // 2147483648 fail.
            return Integer.parseInt(object.toString());
        }
        catch (Throwable throwable) {
            throw new APIException("Unable to parse " + object + " as integer value", throwable);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.metadata.MFieldImpl#toString()
     */
    public String toString() {
        return "Integer String: " + getName();
    }

}
