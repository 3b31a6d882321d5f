/*
 * A string field whose values are decimals held as text at a fixed scale, 2 unless set. parse
 * turns input into plain decimal text rounded half-up to that scale, and the Builder rounds its
 * default value the same way, rescaling it whenever scale() changes. Unlike plain strings, empty
 * values are disallowed by default, and the default value is "0.00".
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MDecimalString;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Decimal-as-String Field implementation.
 *
 */
final class MDecimalStringImpl extends MStringImpl implements MDecimalString {

  private final int theScale;

  MDecimalStringImpl(Builder builder) {
    super(builder);
    theScale = builder.getScale();
  }

  MDecimalStringImpl(JAXBField field, MGroupImpl parent) {
    super(field, parent);

    final BigInteger scale = field.getScale();
    if (scale != null) {
      theScale = scale.intValue();
    } else {
      // A JAXB field without a scale gets 2, the same as the Builder's starting scale.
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
  public String parse(Object object) throws MetadataViolationException {
    // A null input gives "" when empty values are allowed and the configured default otherwise,
    // with no rescaling.
    if (object == null) {
      if (allowsEmpty()) {
        return "";
      } else {
        return getDefaultValue();
      }
    }
    try {
      String stringValue = object.toString();
      if (allowsEmpty() && "".equals(stringValue)) {
        return "";
      }
      // Example with scale 2: "1.005" rounds half-up to "1.01", and "1E+3" gives "1000.00" because
      // toPlainString avoids exponent notation; text such as "abc" fails here and becomes a
      // MetadataViolationException.
      BigDecimal value = new BigDecimal(stringValue);
      value = value.setScale(this.getScale(), RoundingMode.HALF_UP);
      return value.toPlainString();
    } catch (NumberFormatException ex) {
      throw new MetadataViolationException("Unable to parse " + object + " as decimal value");
    }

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
    final JAXBField result = (JAXBField) super.toJaxbObject();
    result.setScale(new BigInteger(Integer.toString(theScale)));
    return result;
  }

  @Override
  public boolean equals(Object object) {
    if (super.equals(object)) {
      MDecimalStringImpl other = (MDecimalStringImpl) object;
      return this.theScale == other.theScale;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Scales the superclass hash by scale plus 7, e.g. a hash of 10 with scale 2 gives 90.
    return super.hashCode() * (theScale + 7);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(super.toString());
    sb.append(", scale=").append(theScale);
    return sb.toString();
  }

  @Override
  boolean getDefaultAllowsEmpty() {
    return false;
  }

  /**
   * {@link MDecimalString.Builder} implementation.
   *
   */
  static final class Builder
      extends AbstractStringBuilder<MDecimalString, MDecimalString.Builder>
      implements MDecimalString.Builder {

    private int theScale = 2;

    Builder(String name) throws IllegalArgumentException {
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
    String validateDefaultValue(String defaultValue) throws IllegalArgumentException {
      try {
        return new BigDecimal(defaultValue).setScale(theScale, RoundingMode.HALF_UP).toPlainString();
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Invalid defaultValue " + defaultValue);
      }
    }

    @Override
    public Builder defaultValue(double value) {
      // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes a long expansion
      // beginning 0.1000000000000000055 before it is passed on as text to defaultValue(String).
      defaultValue(new BigDecimal(value).toString());
      return this;
    }

    @Override
    public Builder defaultValue(BigDecimal value) throws IllegalArgumentException {
      if (value == null) {
        throw new IllegalArgumentException("Null value");
      }
      defaultValue(value.toString());
      return this;
    }

    @Override
    public MDecimalString.Builder scale(int scl) {

      // rescale any existing default value to the new scale
      String defaultValue = this.getDefaultValue();
      // An empty default is skipped because new BigDecimal("") would throw; otherwise a default of
      // 1.235 at scale 3 becomes 1.24 on scale(2), and 0.00 becomes 0.000 on scale(3).
      if (defaultValue.length() > 0) {
        forceSetDefaultValue(
            new BigDecimal(defaultValue).setScale(scl, RoundingMode.HALF_UP).toPlainString());
      }
      // The scale is stored only after rescaling, so later validateDefaultValue calls round to the
      // new scale.
      theScale = scl;
      return this;
    }

    int getScale() {
      return theScale;
    }

    @Override
    MDecimalString.Builder thisBuilder() {
      return this;
    }

    @Override
    public MDecimalString build() {
      return new MDecimalStringImpl(this);
    }

  }
}
