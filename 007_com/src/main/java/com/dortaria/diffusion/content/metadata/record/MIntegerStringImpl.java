/*
 * Represents an integer-valued string field in record metadata. Every accepted value is passed
 * through BigInteger, so it is stored in canonical decimal form. Instances come from the nested
 * Builder or from a JAXB field with its parent group. The Builder starts with default "0" and
 * empty values not allowed, and checks any new default with the same BigInteger parse. parse
 * converts incoming objects to canonical strings, and returns "" only when empty values are
 * allowed.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MIntegerString;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;

import java.math.BigInteger;

import java8.util.Objects;

final class MIntegerStringImpl extends MStringImpl implements MIntegerString {
    MIntegerStringImpl(MIntegerStringImpl.Builder builder) {
        super(builder);
    }

    MIntegerStringImpl(JAXBField jaxbField, MGroupImpl parent) {
        super(jaxbField, parent);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.INTEGER_STRING;
    }

    @Override
    String getDisplayType() {
        return "Integer";
    }

    @Override
    public String getDefaultInitialValue() {
        return "0";
    }

    @Override
    public String parse(Object val) throws MetadataViolationException {
        if (val == null) {
            return allowsEmpty() ? "" : getDefaultValue();
        }
        try {
            String valAsString = val.toString();
            // This test must come before the BigInteger call, because that constructor rejects ""
            // with NumberFormatException.
            if (allowsEmpty() && "".equals(valAsString)) {
                return "";
            }
            BigInteger one = new BigInteger(valAsString);
            return one.toString();
        } catch (NumberFormatException e) {
            throw new MetadataViolationException("Unable to parse " + val + " as big integer value");
        }
    }

    @Override
    boolean getDefaultAllowsEmpty() {
        return false;
    }

    @Override
    JAXBDataType getJaxbFieldType() {
        return JAXBDataType.INTEGER_STRING;
    }

    static final class Builder extends AbstractStringBuilder<MIntegerString, MIntegerString.Builder> implements MIntegerString.Builder {

        Builder(String name) throws IllegalArgumentException {
            super(name);
        }

        @Override
        String initialDefaultValue() {
            return "0";
        }

        @Override
        boolean initialAllowsEmpty() {
            return false;
        }

        @Override
        String validateDefaultValue(String input) throws IllegalArgumentException {
            try {
                BigInteger one = new BigInteger(input);
                return one.toString();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid default value for an Integer");
            }
        }

        @Override
        public Builder defaultValue(int value) {
            // The int is turned into text and goes through the String defaultValue path like any
            // other default.
            super.defaultValue(Integer.toString(value));
            return this;
        }

        @Override
        public Builder defaultValue(BigInteger value) {
            // The null check comes before toString, so a missing value fails with a named
            // NullPointerException.
            String valAsString = Objects.requireNonNull(value, "value is null").toString();
            super.defaultValue(valAsString);
            return this;
        }

        @Override
        public MIntegerString build() {
            return new MIntegerStringImpl(this);
        }

        @Override
        MIntegerString.Builder thisBuilder() {
            return this;
        }
    }
}
