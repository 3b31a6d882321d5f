package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;

import java.io.Serializable;

/**
 * Multiplicity for M-Record child nodes.
 */
public final class Multiplicity implements Serializable {
  /**
   * The version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Single required multiplicity.
   */
  public static Multiplicity SINGLE_REQUIRED;

  /**
   * Single optional multiplicity.
   */
  public static Multiplicity SINGLE_OPTIONAL;

  static {
    // The constructors declare APIException, so each constant is built inside a try. The arguments
    // 1 and (0, 1) pass the constructor checks.
    try {
      SINGLE_REQUIRED = new Multiplicity(1);
    } catch (final Exception ex) {
      ex.printStackTrace();
    }

    SINGLE_OPTIONAL = null;

    try {
      SINGLE_OPTIONAL = new Multiplicity(0, 1);
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Field minimum.
   */
  private int theMinimum = 1;

  /**
   * Field maximum.
   */
  private int theMaximum = 1;


  /**
   * Creates a new Multiplicity.  This implies fixed multiplicity (same
   * maximum and minimum).
   *
   * @param aNumber   The number of fields to which the object will relate.
   *
   * @exception APIException
   *    Thrown if the given number is less than 1.
   */
  public Multiplicity(final int aNumber)
      throws APIException {
    // Zero and negatives are rejected here, so a fixed multiplicity is at least 1 and can never be
    // unbounded.
    if (aNumber < 1) {
      throw new APIException("Fixed multiplicity must be greater than 0");
    } else {
      theMinimum = aNumber;
      theMaximum = aNumber;
    }
  }

  /**
   * Creates a new Multiplicity.
   *
   * @param aMinimum The minimum number of fields to which the object will
   *                 relate.
   * @param aMaximum The maximum number of fields to which the object will
   *                 relate.  This can be -1 to indicate unbounded.
   *
   * @exception APIException
   *    Thrown if the minimum is less thant 0; or if maximum is not -1 and
   *    is less than the minimum; or if maximum is less than 0.
   */
  public Multiplicity(final int aMinimum,
                      final int aMaximum)
      throws APIException {
    if (aMinimum < 0) {
      throw new APIException("Multiplicity 'minimum' value " + aMinimum +
          " is negative");
    } else if ((aMaximum != -1) && (aMinimum > aMaximum)) {
      throw new APIException("Multiplicity 'minimum' value " + aMinimum +
          " is greater than 'maximum' value " +
          aMaximum);
    } else {
      theMinimum = aMinimum;
      theMaximum = aMaximum;
    }
  }

  /**
   * Returns the minimum number of fields to which the object relates.
   * @return  The minimum number of fields of this type.
   */
  public int getMinimum() {
    return theMinimum;
  }

  /**
   * Returns the maximum number of fields to which the object relates.
   * @return The maximum number of fields of this type.
   */
  public int getMaximum() {
    return theMaximum;
  }

  /**
   * Indicates whether this Multiplicity has a valid maximum value.  A
   * maximum of -1 indicates no limit to the number of fields (ie.
   * unbounded).
   * @return  <code>true</code> if there is a maximum value,
   *          <code>false</code> if the maximum is unbounded.
   */
  public boolean hasMaximum() {
    return theMaximum != -1;
  }

  /**
   * Indicates whether the Multiplicity represents a field with repeating
   * values.
   * @return  <code>true</code> if the field can have multiple values
   *          <code>false</code> if the field can only have one value.
   *
   * @see #isSingle()
   */
  public boolean isRepeating() {
    // Unbounded counts as repeating. For example, 0..1 and 1 are not repeating, while 2 and 0..*
    // are.
    return (theMaximum == -1) || (theMaximum > 1);
  }

  /**
   * Indicates whether the Multiplicity represents a field for which only
   * a single value can be assigned.
   * @return  <code>true</code> if the field can only have one value
   *          <code>false</code> if the field can have multiple values.
   *
   * @see #isRepeating()
   */
  public boolean isSingle() {
    // Both 1 and 0..1 count as single.
    return theMaximum == 1;
  }

  /**
   * Indicates whether the Multiplicity represents a single required
   * field.
   * @return  <code>true</code> if the field is single and required,
   *          <code>false</code> otherwise.
   *
   * @see #isSingle()
   * @see #isSingleOptional()
   */
  public boolean isSingleRequired() {
    // This compares values, not identity, so any new Multiplicity(1) also matches.
    return this.equals(SINGLE_REQUIRED);
  }

  /**
   * Indicates whether the Multiplicity represents a single optional
   * field.
   * @return  <code>true</code> if the field is single and optional,
   *          <code>false</code> otherwise.
   *
   * @see #isSingle()
   * @see #isSingleRequired()
   */
  public boolean isSingleOptional() {
    return this.equals(SINGLE_OPTIONAL);
  }

  /**
   * Indicates whether the Multiplicity is fixed.  A Multiplicity is fixed
   * if the number of fields is bounded and all fields are required.
   * @return  <code>true</code> if the number of fields is fixed,
   *          <code>false</code> otherwise.
   *
   * @see #isVariable()
   */
  public boolean isFixed() {
    // (0, 0) counts as fixed, while 0..* does not, because -1 differs from every valid minimum.
    return theMaximum == theMinimum;
  }

  /**
   * Indicates whether the Multiplicity is variable.  A Multiplicity is
   * variable if the number of fields can vary.
   * @return  <code>true</code> if the number of fields can vary or
   *          <code>false</code> if the number of values is fixed.
   *
   * @see #isFixed()
   * @see #isSingle()
   * @see #isRepeating()
   */
  public boolean isVariable() {
    return theMaximum != theMinimum;
  }

  /**
   * Performs an equality test between this and the given object.
   * @param anObject  The object against which to perform the test.
   * @return  <code>true</code> if the two objects represent the same
   *          multiplicity, else <code>false</code>.
   */
  @Override
  public boolean equals(final Object anObject) {
    boolean result = false;
    if ((anObject != null) && (anObject instanceof Multiplicity)) {
      final Multiplicity them = (Multiplicity) anObject;
      result = ((them.theMaximum == theMaximum) &&
          (them.theMinimum == theMinimum));
    }
    return result;
  }

  /**
   * Returns a hash code consistent with {@link #equals(Object)}.
   * @return  The hash code of this multiplicity.
   */
  @Override
  public int hashCode() {
    return (31 * theMinimum) + theMaximum;
  }

  /**
   * Returns a description of this Multiplicity.
   *
   * @return A string describing this Multiplicity.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    // Examples: (1,1) gives "1", (0,1) gives "0..1", (2,-1) gives "2..*", and (3,3) gives "3".
    sb.append(Integer.toString(theMinimum));
    if (theMaximum != theMinimum) {
      sb.append("..");
      if (theMaximum == -1) {
        sb.append("*");
      } else {
        sb.append(Integer.toString(theMaximum));
      }
    }

    return sb.toString();
  }

}
