/*
 * Represents a decimal string field whose values are rounded to a fixed scale with HALF_UP
 * rounding and written in plain notation without an exponent. The scale comes from the Builder or
 * from the JAXB field, and defaults to 2 in both. parse and the Builder's default validation both
 * apply the scale, and changing the scale on the Builder re-rounds any default already set. The
 * scale takes part in equals, hashCode, toString and JAXB output.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MDecimalString;
import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import java8.util.Objects;

final class MDecimalStringImpl extends MStringImpl implements MDecimalString {
    private final int theScale;

    MDecimalStringImpl(Builder builder) {
        super(builder);
        theScale = builder.getScale();
    }

    MDecimalStringImpl(JAXBField jaxbField, MGroupImpl parent) {
        super(jaxbField, parent);
        BigInteger scale = jaxbField.getScale();
        if (scale != null) {
            theScale = scale.intValue();
        }
        else {
            // A missing JAXB scale falls back to 2, the same as the Builder's starting scale and
            // the "0.00" initial value.
            theScale = 2;
        }
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.DECIMAL_STRING;
    }

    @Override
    String getDisplayType() {
        return "Decimal";
    }

    @Override
    public String getDefaultInitialValue() {
        return "0.00";
    }

    @Override
    public String parse(Object val) throws MetadataViolationException {
        if (val == null) {
            return allowsEmpty() ? "" : getDefaultValue();
        }
        try {
            String valAsString = val.toString();
            // This test must come before the BigDecimal call, because that constructor rejects "".
            if (allowsEmpty() && "".equals(valAsString)) {
                return "";
            }
            BigDecimal one = new BigDecimal(valAsString);
            one = one.setScale(getScale(), RoundingMode.HALF_UP);
            return one.toPlainString();
        } catch (NumberFormatException e) {
            throw new MetadataViolationException("Unable to parse " + val + " as decimal value");
        }
    }

    @Override
    boolean getDefaultAllowsEmpty() {
        return false;
    }

    @Override
    public int getScale() {
        return theScale;
    }

    @Override
    JAXBDataType getJaxbFieldType() {
        return JAXBDataType.DECIMAL_STRING;
    }

    @Override
    JAXBNode toJaxbObject() {
        JAXBField toReturn = (JAXBField) super.toJaxbObject();
        // The int scale is carried to JAXB as a BigInteger built from its decimal text.
        toReturn.setScale(new BigInteger(Integer.toString(theScale)));
        return toReturn;
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            MDecimalStringImpl another = (MDecimalStringImpl) o;
            return theScale == another.theScale;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The inherited hash is multiplied by scale plus 7 rather than combined additively; with
        // scale 2 it is multiplied by 9.
        result *= (theScale + 7);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder toReturn = new StringBuilder(super.toString());
        toReturn.append(", scale=").append(theScale);
        return toReturn.toString();
    }

    static final class Builder extends AbstractStringBuilder<MDecimalString, MDecimalString.Builder> implements MDecimalString.Builder {
        /**
         * Starts at 2 so that it matches the "0.00" initial default.
         */
        private int theScale = 2;

        Builder(String name) {
            super(name);
        }

        @Override
        String initialDefaultValue() {
            return "0.00";
        }

        @Override
        boolean initialAllowsEmpty() {
            return false;
        }

        @Override
        String validateDefaultValue(String input) throws IllegalArgumentException {
            try {
                BigDecimal one = new BigDecimal(input);
                // Rounds to the builder's current scale. A default set before scale() is called is
                // rounded again by scale() below.
                one = one.setScale(theScale, RoundingMode.HALF_UP);
                return one.toPlainString();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid defaultValue " + input);
            }
        }

        @Override
        public Builder defaultValue(BigDecimal value) throws IllegalArgumentException {
            String valAsString = Objects.requireNonNull(value, "value is null").toString();
            // Passes the decimal's string form on to the String overload, where the default is
            // handled.
            defaultValue(valAsString);
            return this;
        }

        @Override
        public MDecimalString.Builder scale(int scale) {
            // The existing default is re-rounded to the new scale before the scale is stored. With
            // default "0.00", scale(3) gives "0.000", and with default "1.25", scale(1) gives
            // "1.3". An empty default is left unchanged, and the result is stored with
            // forceSetDefaultValue.
            String defVal = getDefaultValue();
            if (defVal.length() > 0) {
                BigDecimal one = new BigDecimal(defVal);
                one = one.setScale(scale, RoundingMode.HALF_UP);
                forceSetDefaultValue(one.toPlainString());
            }
            theScale = scale;
            return this;
        }

        int getScale() {
            return theScale;
        }

        @Override
        public MDecimalString build() {
            return new MDecimalStringImpl(this);
        }

        @Override
        MDecimalString.Builder thisBuilder() {
            return this;
        }
    }
}
