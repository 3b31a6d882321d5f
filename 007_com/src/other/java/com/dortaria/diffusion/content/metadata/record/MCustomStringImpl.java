/*
 * Represents a string field that also carries the name of a handler class. The handler comes from
 * the Builder, which requires it to be non-null, or from the JAXB field, where a missing name
 * becomes "". toJaxbObject writes the handler back out, and it takes part in equals, hashCode and
 * toString.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MCustomString;
import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

import java8.util.Objects;

final class MCustomStringImpl extends MStringImpl implements MCustomString {
    /**
     * Non-null after either constructor: the Builder path rejects null, and the JAXB path
     * substitutes "". equals and hashCode call methods on it directly.
     */
    private final String theHandlerClass;

    MCustomStringImpl(Builder builder) {
        super(builder);
        theHandlerClass = builder.getHandler();
    }

    MCustomStringImpl(JAXBField jaxbField, MGroupImpl parent) {
        super(jaxbField, parent);
        String handlerClass = jaxbField.getCustomFieldHandlerClassName();
        if (handlerClass != null) {
            theHandlerClass = handlerClass;
        }
        else {
            // We need this to be non-null, otherwise we get different results for instances constructed from Builder and Jaxb
            theHandlerClass = "";
        }
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.CUSTOM_STRING;
    }

    @Override
    String getDisplayType() {
        return "Custom String";
    }

    @Override
    public String getHandler() {
        return theHandlerClass;
    }

    @Override
    JAXBDataType getJaxbFieldType() {
        return JAXBDataType.CUSTOM_STRING;
    }

    @Override
    JAXBNode toJaxbObject() {
        // The inherited string-field conversion builds the base JAXB field, and the handler name
        // is added to it here.
        JAXBField toReturn = (JAXBField) super.toJaxbObject();
        if (theHandlerClass != null) {
            toReturn.setCustomFieldHandlerClassName(theHandlerClass);
        }
        return toReturn;
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            // This is reached only when super.equals accepts o, and the cast then expects an
            // MCustomStringImpl.
            MCustomStringImpl another = (MCustomStringImpl) o;
            return theHandlerClass.equals(another.theHandlerClass);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the inherited hash with the handler's hash using multiplier 37, in step with
        // equals, which also compares the handler.
        result = 37 * result + theHandlerClass.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder toReturn = new StringBuilder(super.toString());
        toReturn.append(", handler=").append(theHandlerClass);
        return toReturn.toString();
    }

    static final class Builder extends AbstractStringBuilder<MCustomString, MCustomString.Builder> implements MCustomString.Builder {
        private String theHandler;

        Builder(String name, String handler) {
            super(name);
            // Going through handler() applies the same null check at construction as on later
            // calls.
            handler(handler);
        }

        @Override
        public MCustomString.Builder handler(String handlerClass) {
            // A null argument throws NullPointerException before the field changes, so the
            // previous handler is kept.
            theHandler = Objects.requireNonNull(handlerClass, "classname is null");
            return this;
        }

        String getHandler() {
            return theHandler;
        }

        @Override
        public MCustomString build() {
            return new MCustomStringImpl(this);
        }

        @Override
        MCustomString.Builder thisBuilder() {
            return this;
        }
    }
}
