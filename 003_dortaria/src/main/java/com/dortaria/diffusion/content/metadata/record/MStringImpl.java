package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MString;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

/**
 * Common implementation elements of metadata String fields.
 *
 */
public class MStringImpl extends MFieldImpl implements MString {

    private final String theDefaultValue;
    private final boolean thisAllowsEmpty;

    MStringImpl(AbstractStringBuilder<?,?> builder) {

        super(builder);
        theDefaultValue = builder.getDefaultValue();
        thisAllowsEmpty = builder.allowsEmpty();

    }

    MStringImpl(JAXBField field, MGroupImpl parent)
    {
        super(field, parent);

        // If the XML gives no default, the type's initial value is used ("" here, and subclasses
        // can override it).
        String defaultValue = field.getDefault();
        if (defaultValue != null) {
        	theDefaultValue = defaultValue;
        }
        else {
        	theDefaultValue = getDefaultInitialValue();
        }

        // If allowsEmpty is missing from the XML, the type's default applies (true here, and
        // subclasses can override it).
        Boolean allowsEmpty = field.isAllowsEmpty();
        if (allowsEmpty != null) {
        	thisAllowsEmpty = allowsEmpty;
        }
        else {
        	thisAllowsEmpty = getDefaultAllowsEmpty();
        }
    }

    @Override
    String getDisplayType() {
        return "String";
    }


    /**
     * Return the initial default value
     */
    public String getDefaultInitialValue() {
        return "";
    }

    @Override
    public String parse(Object object) throws MetadataViolationException {

    	// A null value becomes "" when empty strings are allowed, and the default value otherwise.
    	// A non-null value is turned into a string, and an empty result is refused when empty
    	// strings are not allowed.
    	if (object == null)
    	{
    		if (allowsEmpty())
    		{
    		    return "";
    		}
    		else
    		{
    			return getDefaultValue();
    		}
    	}
        String value = object.toString();
        if (value.isEmpty() && !allowsEmpty()) {
            throw new MetadataViolationException("Empty value not allowed for " + getName());
        }
        return value;

    }

    /**
     * Return whether this defaults to allowing empty strings
     */
    boolean getDefaultAllowsEmpty() {
        return true;
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.STRING;
    }

    @Override
    public final String getDefaultValue() {
		return theDefaultValue;
	}

    @Override
	public final boolean allowsEmpty() {
		return thisAllowsEmpty;
	}


	@Override
    JAXBDataType getJaxbFieldType() {
		return JAXBDataType.STRING;
	}


	@Override
	JAXBNode toJaxbObject() {
		JAXBField result = new JAXBField();
		super.fillJaxbObject(result);
        if (theDefaultValue != null) {
            result.setDefault(theDefaultValue);
        }
        // allowsEmpty and the type are always written. The default is written whenever it is
        // non-null.
        result.setAllowsEmpty(allowsEmpty());
        result.setType(getJaxbFieldType());
    	return result;
    }

    @Override
    public boolean equals(Object other) {
    	if (super.equals(other))
    	{
    		// The cast is valid because the class equality was already checked in
    		// MNodeImpl.equals.
    		MStringImpl otherString = (MStringImpl)other;
    		if (theDefaultValue.equals(otherString.theDefaultValue))
    		{
    			return thisAllowsEmpty == otherString.thisAllowsEmpty;
    		}
    	}
    	return false;
    }

    @Override
    public int hashCode() {
    	int hash = super.hashCode();
    	hash = hash * 37 + theDefaultValue.hashCode();
    	hash = hash * 37 + (thisAllowsEmpty ? 1 : 0);
    	return hash;
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder(super.toString());

    	// Only settings that differ from the type's defaults are shown, e.g. ", default=x" or ",
    	// allowsEmpty=false".
    	if (!getDefaultInitialValue().equals(theDefaultValue))
        {
            sb.append(", default=").append(theDefaultValue);
        }
    	// This is true only when thisAllowsEmpty differs from the type's default.
    	if (!getDefaultAllowsEmpty() == thisAllowsEmpty)
        {
            sb.append(", allowsEmpty=").append(thisAllowsEmpty);
        }

    	return sb.toString();
    }



    abstract static class AbstractStringBuilder<T, B>
        extends MFieldImpl.AbstractFieldBuilder<T, B>
        implements MString.AbstractBuilder<T, B> {

        /**
         * These initializers run after super(name) but before any subclass fields are set, so
         * overrides of the initial methods must not read subclass state.
         */
        private String theDefaultValue = initialDefaultValue();
        private boolean thisAllowsEmpty = initialAllowsEmpty();

        AbstractStringBuilder(String name) throws IllegalArgumentException {
            super(name);
        }

        /**
         * Return the initial string value. Default is empty string.
         */
        String initialDefaultValue() {
            return "";
        }

        /**
         * Return the initial value of allowsEmpty. This can be overridden. The default is true.
         */
        boolean initialAllowsEmpty() {
            return true;
        }


        @Override
        public B defaultValue(String value) throws IllegalArgumentException {
            if (value == null) {
                throw new IllegalArgumentException("Null default value");
            }
            // Empty defaults are refused once allowsEmpty is false. The checks here and in
            // allowsEmpty mean the builder never holds an empty default with allowsEmpty false.
            if ((value.length() == 0) && !thisAllowsEmpty) {
                throw new IllegalArgumentException("default value empty when allowsEmpty=false");
            }

            // Validate the default value. This may be overridden in specific implementations.

            theDefaultValue = validateDefaultValue(value);
            return thisBuilder();
        }

        /**
         * Check the default value is acceptable. By default any string value is acceptable. Subclasses may do
         * more validation. If the value is not acceptable an IllegalArgumentException must be thrown.
         *
         * @return the value, normalised if necessary.
         */
        String validateDefaultValue(String defaultValue)
            throws IllegalArgumentException {
        	return defaultValue;
        }

        /*
         * Sets the default value without any validation.
         */
        void forceSetDefaultValue(String defaultValue) {
        	// Skips the null check, the empty check and validateDefaultValue.
        	theDefaultValue = defaultValue;
        }

        String getDefaultValue() {
        	return theDefaultValue;
        }


        @Override
        public B allowsEmpty(boolean allowsEmpty)
        	throws IllegalArgumentException {
            // To get allowsEmpty false, set a non-empty default first; calling this first while
            // the default is "" throws.
            if (!allowsEmpty && (theDefaultValue.length() == 0)) {
                throw new IllegalArgumentException("allowsEmpty can not be false if default value is empty");
            }
            thisAllowsEmpty = allowsEmpty;
            return thisBuilder();
        }

        boolean allowsEmpty() {
            return thisAllowsEmpty;
        }

    }

    final static class Builder
    	extends AbstractStringBuilder<MString, MString.Builder>
        implements MString.Builder {

        Builder(String name) throws IllegalArgumentException {
            super(name);
        }


        @Override
        public MString build() {
            return new MStringImpl(this);
        }

        @Override
        MString.Builder thisBuilder() {
            return this;
        }
    }



}
