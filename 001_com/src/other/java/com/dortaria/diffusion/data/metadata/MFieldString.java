package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;

/**
 * A MField that represents a string.
 *
 */
public final class MFieldString extends MFieldImpl {

    /** The serial version ID */
    private static final long serialVersionUID = 1L;

    /**
     * Prepare a MField instance that declares a string.
     *
     * @param name The name of the field.
     * @param parent The message this field is part of.
     * @param multiplicity Whether the field repeats.
     */
    public MFieldString(String name, MRecordImpl parent, Multiplicity multiplicity) {
        super(name, MDataType.STRING, parent, multiplicity);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.metadata.MFieldImpl#getInitialDefaultValue()
     */
    public Object getInitialDefaultValue() {
        // An unset string field defaults to the empty string.
        return "";
    }
    /**
     *
     * @param object
     * @return an appropriate representation for a {@link String}
     */
    public Object parse(Object object) throws APIException {
        if (object == null) {
            return getDefaultValue();
        }
        // Any non-null object is accepted through its text form, so this never fails.
        return object.toString();
    }

    /**
     * @param source
     * @param target
     * @return True if the two values are equal
     */
    public boolean areEqual(Object source, Object target) {
        // Compares text forms, so the Integer 5 equals "5". Either argument being null throws
        // NullPointerException.
        return source.toString().equals(target.toString());
    }


    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.metadata.MFieldImpl#toString()
     */
    public String toString() {
        return "String: " + getName();
    }
}
