package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MString;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

import java8.util.Objects;

/**
 * String implementation of {@link MString}.
 */
public class MStringImpl extends MFieldImpl implements MString
{
    /**
     * The default value if absent.
     */
    private final String theDefaultValue;
    /**
     * Whether an empty string is valid.
     */
    private final boolean thisAllowsEmpty;

    /**
     * Create a new empty instance.
     *
     * @param builder The {@link MString} builder.
     */
    MStringImpl(AbstractStringBuilder<?, ?> builder)
    {
        // The default and allowsEmpty are copied from the builder at build time. Later builder
        // calls do not change a field that is already built.
        super(builder);
        theDefaultValue = builder.getDefaultValue();
        thisAllowsEmpty = builder.allowsEmpty();
    }

    /**
     * Constructor used in JAXB deserialization.
     *
     * @param field XML deserialization source.
     * @param parent Parent node in the metadata tree.
     */
    MStringImpl(JAXBField field, MGroupImpl parent)
    {
        super(field, parent);

        // Attributes absent from the XML fall back to this type's own defaults. A decoded default
        // is not checked against allowsEmpty.
        String defaultValue = field.getDefault();
        if(defaultValue != null)
        {
            theDefaultValue = defaultValue;
        }
        else
        {
            // getDefaultInitialValue is overridable, so each subclass decoded without a default
            // gets its own initial value.
            theDefaultValue = getDefaultInitialValue();
        }

        Boolean allowsEmpty = field.isAllowsEmpty();
        if(allowsEmpty != null)
        {
            thisAllowsEmpty = allowsEmpty;
        }
        else
        {
            thisAllowsEmpty = getDefaultAllowsEmpty();
        }
    }

    @Override
    String getDisplayType()
    {
        return "String";
    }

    /**
     * Get the default initial value of the default value field for this type.
     *
     * @return The default value if none is specified when the object is created within a builder.
     */
    public String getDefaultInitialValue()
    {
        return "";
    }

    /**
     * Perform validation of a proposed string value suitable
     * for this particular field type.
     *
     * Subclasses should overload this and test the proposed value
     * as required by the combination of implementation class and options.
     *
     * An implementation should normalise the value in way that is sensible for the
     * field shape. Where this occurs, the <b>same</b> representation should be
     * used in equals(), hashCode() and toString().
     * For example, a string field receiving a null value to be parsed
     * is transformed to the "normal" default value.
     *
     * A conversion of "null" to "" may be the normal operation for a derived string class.
     *
     * @param value A value, or null.
     * @throws MetadataViolationException If the value is unparseable.
     */
    public String parse(Object value) throws MetadataViolationException
    {
        // Null is read as "absent". It gives "" when empty values are allowed, otherwise the
        // configured default. For example, with allowsEmpty false and default "x", the result is
        // "x".
        if(value == null)
        {
            if(allowsEmpty())
            {
                return "";
            }
            return getDefaultValue();
        }
        return value.toString();
    }

    /**
     * Normally {@code true}.
     *
     * @return The implementation default for {@link #allowsEmpty()}.
     */
    boolean getDefaultAllowsEmpty()
    {
        return true;
    }

    @Override
    public FieldType getFieldType()
    {
        return FieldType.STRING;
    }

    @Override
    public final String getDefaultValue()
    {
        return theDefaultValue;
    }

    @Override
    public final boolean allowsEmpty()
    {
        return thisAllowsEmpty;
    }

    /**
     * Get the JAXB serialization type for this field.
     * Subclasses should overload this.
     *
     * @return The field type to be used for this class.
     */
    @Override
    JAXBDataType getJaxbFieldType()
    {
        return JAXBDataType.STRING;
    }

    @Override
    JAXBNode toJaxbObject()
    {
        JAXBField result = new JAXBField();
        super.fillJaxbObject(result);
        // The default is written whenever it is non-null, including "". allowsEmpty is always
        // written.
        if(theDefaultValue != null)
        {
            result.setDefault(theDefaultValue);
        }
        result.setAllowsEmpty(allowsEmpty());
        result.setType(getJaxbFieldType());
        return result;
    }

    @Override
    public boolean equals(Object other)
    {
        if(!super.equals(other))
        {
            return false;
        }
        MStringImpl otherString = (MStringImpl)other;

        // The default value of this instance must be non-null here.
        if(!theDefaultValue.equals(otherString.theDefaultValue))
        {
            return false;
        }
        return thisAllowsEmpty == otherString.thisAllowsEmpty;
    }

    @Override
    public int hashCode()
    {
        int hash = super.hashCode();
        hash = hash * 37 + theDefaultValue.hashCode();
        hash = hash * 37 + (thisAllowsEmpty ? 1 : 0);
        return hash;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        // Only values that differ from the type's implementation defaults are shown, e.g. "String
        // 'f', default=x".
        if(!getDefaultInitialValue().equals(theDefaultValue))
        {
            sb.append(", default=").append(theDefaultValue);
        }
        // This reads as getDefaultAllowsEmpty() != thisAllowsEmpty. The flag is shown only when it
        // differs from the implementation default.
        if(!getDefaultAllowsEmpty() == thisAllowsEmpty)
        {
            sb.append(", allowsEmpty=").append(thisAllowsEmpty);
        }
        return sb.toString();
    }

    /**
     * A {@link MString} builder implementation.
     *
     * @param <T> The class to be created.
     * @param <B> The builder interface.
     */
    static abstract class AbstractStringBuilder<T, B> extends MFieldImpl.AbstractFieldBuilder<T, B>
                                          implements MString.AbstractBuilder<T, B>
    {
        /**
         * The value to be used if the field is missing from a record.
         */
        private String theDefaultValue;
        /**
         * Use this value to determine if an attempt to
         * set a default empty string value is to be rejected.
         */
        private boolean thisAllowsEmpty;

        /**
         * Create a new empty instance.
         *
         * @param name The name of the field.
         */
        AbstractStringBuilder(String name)
        {
            super(name);
            // Subclasses override these hooks so a new builder starts from their own defaults.
            theDefaultValue = initialDefaultValue();
            thisAllowsEmpty = initialAllowsEmpty();
        }

        /**
         * Get the initial default value.
         *
         * Subclasses may override this.
         *
         * @return The initial default value.
         */
        String initialDefaultValue()
        {
            return "";
        }

        /**
         * Get the initial value of {@link #thisAllowsEmpty}.
         *
         * Subclasses may override this.
         *
         * @return The initial allows empty value.
         */
        boolean initialAllowsEmpty()
        {
            return true;
        }

        @Override
        public B defaultValue(String defaultValue)
        throws IllegalArgumentException
        {
            Objects.requireNonNull(defaultValue, "value is null");
            // The order of calls matters. defaultValue("x").allowsEmpty(false) succeeds, but
            // allowsEmpty(false) called first fails against the initial "" default.
            if(defaultValue.length() == 0 && !thisAllowsEmpty)
            {
                throw new IllegalArgumentException(
                    "default value empty when allowsEmpty=false");
            }
            // Subclass validation may normalise the value, and the returned form is what gets
            // stored.
            theDefaultValue = validateDefaultValue(defaultValue);
            return thisBuilder();
        }

        /**
         * Validate a proposed default value.
         *
         * Subclasses may overload this to add more checks.
         *
         * @param defaultValue The proposed default value.
         * @return The accepted value.
         * @throws IllegalArgumentException If there is a problem
         */
        String validateDefaultValue(String defaultValue)
        throws IllegalArgumentException
        {
            return defaultValue;
        }

        /**
         * For use when parsing XML.
         *
         * This does not use the normal validation routines and
         * allows values inconsistent with the {@link #thisAllowsEmpty} setting.
         *
         * @param defaultValue The default value to set.
         */
        void forceSetDefaultValue(String defaultValue)
        {
            // This bypasses both the empty check and validateDefaultValue, so the builder may hold
            // an empty default with allowsEmpty false.
            theDefaultValue = defaultValue;
        }

        /**
         *
         * @return The current default value.
         */
        String getDefaultValue()
        {
            return theDefaultValue;
        }

        @Override
        public B allowsEmpty(boolean allowsEmpty)
        throws IllegalArgumentException
        {
            // This mirrors the check in defaultValue, so the builder never moves into the
            // empty-default, no-empty state through the public methods.
            if(!allowsEmpty && theDefaultValue.length() == 0)
            {
                throw new IllegalArgumentException(
                    "allowsEmpty can not be false if default value is empty");
            }
            thisAllowsEmpty = allowsEmpty;
            return thisBuilder();
        }

        /**
         *
         * @return The current value of the allowsEmpty flag.
         */
        boolean allowsEmpty()
        {
            return thisAllowsEmpty;
        }
    }

    /**
     * Builder for {@link MString}.
     */
    static final class Builder extends AbstractStringBuilder<MString, MString.Builder>
                                          implements MString.Builder
    {
        /**
         * C'tor.
         *
         * @param name The name of the field.
         */
        Builder(String name) throws IllegalArgumentException
        {
            super(name);
        }

        @Override
        public MString build()
        {
            return new MStringImpl(this);
        }

        @Override
        MString.Builder thisBuilder()
        {
            return this;
        }
    }
}
