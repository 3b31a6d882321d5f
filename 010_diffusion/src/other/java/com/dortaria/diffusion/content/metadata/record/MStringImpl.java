package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MString;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

import java.util.Objects;

/**
 * Implementation of MString.
 */
public class MStringImpl extends MFieldImpl implements MString {

    /**
     * Applied by parse when it gets null and empty values are not allowed. Also compared in equals
     * and hashCode.
     */
    private final String theDefaultValue;

    /**
     * is the field is allowed to be empty?
     */
    private final boolean thisAllowsEmpty;

    /**
     * Constructor
     *
     * @param builder to extract values from
     */
    /* package */MStringImpl(AbstractStringBuilder<?, ?> builder) {
        super(builder);
        theDefaultValue = builder.getDefaultValue();
        thisAllowsEmpty = builder.allowsEmpty();
    }

    /**
     * Construct from JAXB object
     *
     * @param field to assemble from
     * @param parent the parent group of the field
     */
    /* package */MStringImpl(JAXBField field, MGroupImpl parent) {
        super(field, parent);
        // If the XML has no default attribute, this falls back to getDefaultInitialValue(). That
        // method may be overridden, so the fallback is not always "".
        String defaultValue = field.getDefault();
        if (defaultValue != null) {
            theDefaultValue = defaultValue;
        }
        else {
            theDefaultValue = getDefaultInitialValue();
        }
        // This is a Boolean wrapper because the attribute may be absent. Null means the standard
        // value from getDefaultAllowsEmpty() is used.
        Boolean allowsEmpty = field.isAllowsEmpty();
        if (allowsEmpty != null) {
            thisAllowsEmpty = allowsEmpty;
        }
        else {
            thisAllowsEmpty = getDefaultAllowsEmpty();
        }
    }

    @Override
    /* package */String getDisplayType() {
        return "String";
    }

    @Override
    public final String getDefaultValue() {
        return theDefaultValue;
    }

    public String getDefaultInitialValue() {
        return "";
    }

    /**
     * Null becomes "" when empty values are allowed, otherwise the default value. Any other object
     * is passed through toString() unchecked.
     */
    public String parse(Object object) throws MetadataViolationException {
        if (object == null) {
            if (allowsEmpty()) {
                return "";
            }
            else {
                return getDefaultValue();
            }
        }
        return object.toString();
    }

    /**
     * @return the standard value for #allowsEmpty(); toString() only
     *         outputs the allowsEmpty attribute when it differs from this
     *         value
     */
    /* package */boolean getDefaultAllowsEmpty() {
        return true;
    }

    @Override
    public MField.FieldType getFieldType() {
        return MField.FieldType.STRING;
    }

    @Override
    public final boolean allowsEmpty() {
        return thisAllowsEmpty;
    }

    @Override
    /* package */JAXBDataType getJaxbFieldType() {
        return JAXBDataType.STRING;
    }

    @Override
    /* package */JAXBNode toJaxbObject() {
        JAXBField result = new JAXBField();
        // Base field attributes are filled first, then the string-specific ones are added.
        super.fillJaxbObject(result);
        if (theDefaultValue != null) {
            result.setDefault(theDefaultValue);
        }
        // Always written, even when equal to getDefaultAllowsEmpty(). toString only prints it when
        // it differs.
        result.setAllowsEmpty(allowsEmpty());
        result.setType(getJaxbFieldType());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (super.equals(other)) {
            // super.equals must reject objects of other classes, or this cast throws
            // ClassCastException.
            MStringImpl otherString = (MStringImpl) other;
            if (theDefaultValue.equals(otherString.theDefaultValue)) {
                return thisAllowsEmpty == otherString.thisAllowsEmpty;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Must cover the same fields as equals, so that equal objects hash equally.
        result = 37 * result + theDefaultValue.hashCode();
        result = 37 * result + (thisAllowsEmpty ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // The default is omitted when it matches the initial value. For a plain string with
        // default "", nothing is printed.
        if (!getDefaultInitialValue().equals(theDefaultValue)) {
            sb.append(", default=").append(theDefaultValue);
        }
        // This reads as (!standard) == actual, so it prints only when actual differs from
        // standard. With standard true, it prints ", allowsEmpty=false".
        if (!getDefaultAllowsEmpty() == thisAllowsEmpty) {
            sb.append(", allowsEmpty=").append(thisAllowsEmpty);
        }
        return sb.toString();
    }

    /**
     * Builder pattern for {@link MString}.
     *
     * @param <T> the sort of string to build
     * @param <B> the sort of builder to use
     *
     */
    abstract static class AbstractStringBuilder<T, B> extends
        MFieldImpl.AbstractFieldBuilder<T, B> implements MString.AbstractBuilder<T, B> {
        /**
         * The default value
         */
        private String theDefaultValue;

        /**
         * Is empty allowed?
         */
        private boolean thisAllowsEmpty;

        /**
         * Constructor
         *
         * @param name
         */
        /* package */AbstractStringBuilder(String name) {
            super(name);
            // These hooks run from the constructor, so overrides run before subclass fields are
            // set. They must not read subclass state.
            theDefaultValue = initialDefaultValue();
            thisAllowsEmpty = initialAllowsEmpty();
        }

        /**
         * @return Initial value for default value; defaults to ""
         */
        /* package */String initialDefaultValue() {
            return "";
        }

        /**
         * @return initial value for allows empty
         */
        /* package */boolean initialAllowsEmpty() {
            return true;
        }

        @Override
        public B defaultValue(String value) throws IllegalArgumentException {
            Objects.requireNonNull(value, "value is null");
            // The two setters constrain each other. defaultValue("") fails once allowsEmpty(false)
            // is set, and allowsEmpty(false) fails while the default is "". Set a non-empty
            // default before disabling empty values.
            if (value.length() == 0 && !thisAllowsEmpty) {
                throw new IllegalArgumentException(
                    "default value empty when allowsEmpty=false");
            }
            // The subclass hook may reject the value or return a changed one; the returned value
            // is what is stored.
            theDefaultValue = validateDefaultValue(value);
            return thisBuilder();
        }

        /**
         * @param defaultValue
         * @return the defaultValue
         * @throws IllegalArgumentException
         */
        /* package */String validateDefaultValue(String defaultValue)
            throws IllegalArgumentException {
            return defaultValue;
        }

        /**
         * Resets default value without validation
         *
         * @param defaultValue
         */
        /* package */void forceSetDefaultValue(String defaultValue) {
            // Bypasses both the empty check and validateDefaultValue.
            this.theDefaultValue = defaultValue;
        }

        /**
         * @return the defaultValue
         */
        /* package */String getDefaultValue() {
            return theDefaultValue;
        }

        @Override
        public B allowsEmpty(boolean allowsEmpty) throws IllegalArgumentException {
            if (!allowsEmpty && theDefaultValue.length() == 0) {
                throw new IllegalArgumentException(
                    "allowsEmpty can not be false if"
                        + " default value is empty");
            }
            thisAllowsEmpty = allowsEmpty;
            return thisBuilder();
        }

        /**
         * @return the allowsEmpty
         */
        /* package */boolean allowsEmpty() {
            return thisAllowsEmpty;
        }
    }

    /**
     * Builder for {@link MString}
     */
    static final class Builder extends AbstractStringBuilder<MString, MString.Builder>
        implements MString.Builder {
        /* package */Builder(String name) throws IllegalArgumentException {
            super(name);
        }

        @Override
        public MString build() {
            return new MStringImpl(this);
        }

        @Override
        /* package */MString.Builder thisBuilder() {
            return this;
        }
    }
}
