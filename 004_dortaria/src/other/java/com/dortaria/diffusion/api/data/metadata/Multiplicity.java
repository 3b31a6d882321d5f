package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Defines the multiplicity of a metadata node in a topic, representing
 * how many data elements of that node can be present at that location
 * in the overall data structure.
 *
 * <p>
 * An example is that a record can have sub-fields that each have a constraint
 * as to how many data elements they can model. If the minimum is zero then the
 * field can be freely omitted, if the maximum is greater than one then the
 * field may be repeated.
 *
 * <p>
 * A maximum of {@link #UNBOUNDED} indicates that there is no upper limit on the
 * quantity.
 */
public final class Multiplicity implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Defines the value of the maximum multiplicity that may be used to
   * indicate an unbounded value, in which case there is no theoretical upper
   * limit on the number of times the element may be repeated.
   */
  public final static int UNBOUNDED = -1;

  /**
   * Exactly one is required.
   */
  public final static Multiplicity SINGLE_REQUIRED = internalCreateMultiplicity(1, 1);

  /**
   * Zero or one is allowed.
   */
  public final static Multiplicity SINGLE_OPTIONAL = internalCreateMultiplicity(0, 1);

  // ----- STATE

  /** The minimum number of times that the field may be repeated. */
  private int theMinimum = 1;

  /** The maximum number of times that the field may be repeated. */
  private int theMaximum = 1;


  // ----- PUBLIC METHODS

  /**
   * Single argument constructor to create a multiplicity for a fixed
   * number of values.
   * 
   * @param number Number of values.
   * 
   * @throws APIException if a value less than one is supplied.
   */
  public Multiplicity(int number) throws APIException
  {
    // Only positive fixed counts are accepted. The two-argument constructor does accept (0, 0),
    // but this one rejects 0.
    if (number < 1)
    {
      throw new APIException("Fixed multiplicity must be greater than 0");
    }
    theMinimum = number;
    theMaximum = number;
  }


  /**
   * Constructor to create a multiplicity that has separate minimum and maximum
   * values.
   *
   * @param minimum The minimum number of values.
   * @param maximum The maximum number of values, or {@link #UNBOUNDED}.
   *
   * @throws APIException if the values are invalid.
   */
  public Multiplicity(int minimum, int maximum) throws APIException
  {
    if (minimum < 0 )
    {
      throw new APIException("Multiplicity 'minimum' value " + minimum + " is negative");
    }
    // UNBOUNDED (-1) skips the ordering check. Any other negative maximum fails it, because the
    // minimum is at least zero by this point; for example, (0, -2) is rejected.
    if (maximum != UNBOUNDED && minimum > maximum)
    {
      throw new APIException("Multiplicity 'minimum' value " + minimum
          + " is greater than 'maximum' value " + maximum);
    }
    theMinimum = minimum;
    theMaximum = maximum;
  }

  /**
   * Creates a multiplicity, converting any API exception to a runtime
   * exception.
   *
   * @param min The minimum number of values.
   * @param max The maximum number of values, or {@link #UNBOUNDED}.
   * @return the new multiplicity.
   *
   * @throws RuntimeException if an error occurs, correct values must be
   *   supplied.
   */
  private static Multiplicity internalCreateMultiplicity(int min, int max)
  {
    // This is used only for the constants above, whose values are valid, so the runtime wrapper
    // cannot fire for them.
    try
    {
      return new Multiplicity(min, max);
    }
    catch (APIException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  // ----- PATTERN FOR VALIDATING STRING

  private static Pattern asStringPattern = Pattern.compile("(\\d+)(\\.\\.(\\d+|\\*))?");

  // ----- STRING REPRESENTATION

  /**
   * Parses a multiplicity value from its string form. The value is either
   * "x" for a fixed multiplicity or "n..x" where n is the minimum and x is
   * "*" or an upper boundary.
   *
   * @param value the string to parse
   * @return the parsed multiplicity value
   * @throws APIException if the data cannot be parsed.
   */
  public static Multiplicity parse(final String value) throws APIException
  {
    // The whole string must match, such as "3", "1..5" or "0..*". Whitespace, signs and "*" on its
    // own fail the match. A null value throws NullPointerException, not APIException.
    Matcher matcher = asStringPattern.matcher(value);
    if (!matcher.matches())
    {
      throw new APIException(String.format("Cannot parse Multiplicity \"%s\"", value));
    }

    String minStr = matcher.group(1);
    // Group 3 is null when there is no ".." part. For example, "3" becomes a fixed multiplicity of
    // 3, and "0" is rejected by the fixed constructor.
    String maxStr = matcher.group(3);
    if (maxStr == null)
    {
      // Digit strings beyond the int range make parseInt throw NumberFormatException, which is not
      // converted to APIException.
      return new Multiplicity(Integer.parseInt(minStr, 10));
    }
    // "1..1" gives a value equal to a fixed 1. "2..1" is rejected by the ordering check.
    return new Multiplicity(parseInt(minStr), parseInt(maxStr));
  }

   /**
   * Parses an integer value, translating an asterisk to unbounded.
   *
   * @param str the integer string to parse, including "*".
   * @return the converted value, or {@link #UNBOUNDED} if "*" is supplied.
   */
  private static int parseInt(String str)
  {
    // "*" maps to UNBOUNDED (-1). Anything else must be plain decimal digits, as guaranteed by the
    // pattern.
    return "*".equals(str) ? Multiplicity.UNBOUNDED : Integer.parseInt(str, 10);
  }


  // ----- ACCESS METHODS

  /**
   * The minimum number of times that the field may be repeated, i.e. a zero
   * value means that the field is optional.
   *
   * @return The minimum number of repeats.
   */
  public int getMinimum()
  {
    return theMinimum;
  }

  /**
   * The maximum number of times that the field may be repeated, or
   * {@link #UNBOUNDED} if there is no limit.
   *
   * @return The maximum number of repeats.
   */
  public int getMaximum()
  {
    return theMaximum;
  }

  /**
   * Tells if there is a maximum limit.
   *
   * @return true if the maximum is bounded, false if unbounded.
   */
  public boolean hasMaximum()
  {
    return theMaximum != UNBOUNDED;
  }

  /**
   * Tests if the multiplicity is marked as repeating.  It is equivalent to
   * checking that the maximum is greater than one, or unlimited.
   *
   * @return true if the multiplicity is for a repeating value.
   */
  public boolean isRepeating()
  {
    // This is either UNBOUNDED or greater than 1.
    return theMaximum == UNBOUNDED || theMaximum > 1;
  }

  /**
   * Tests whether this multiplicity allows at most one occurrence.
   *
   * @return true if the maximum is one.
   */
  public boolean isSingle()
  {
    // This is true both for "1" and for "0..1".
    return theMaximum == 1;
  }

  /**
   * Tells if the multiplicity is for a required, single piece of the data
   * in the overall hierarchy, i.e. for the value 1.
   *
   * @return true if this multiplicity is one required.
   */
  public boolean isSingleRequired()
  {
    // The comparison is by value, so any instance with minimum 1 and maximum 1 qualifies, not only
    // the constant.
    return this.equals(SINGLE_REQUIRED);
  }

  /**
   * Tells if the multiplicity is for an optional, single piece of the data
   * in the overall hierarchy, i.e. for the value 0..1.
   *
   * @return true if this multiplicity is zero or one.
   */
  public boolean isSingleOptional()
  {
    return this.equals(SINGLE_OPTIONAL);
  }

  /**
   * Tells if the multiplicity is for a fixed number of values, i.e.  if the
   * maximum is the same as the minimum.
   *
   * @return true if the multiplicity is for a fixed number of values.
   */
  public boolean isFixed()
  {
    // An unbounded maximum never counts as fixed, because the minimum is never negative and so
    // never equals -1.
    return theMaximum == theMinimum;
  }

  /**
   * Tests if the multiplicity allows a variable number of values, i.e. the
   * maximum value is not the same as the minimum.
   *
   * @return true if multiplicity allows a variable number of values.
   *
   * @see #isRepeating()
   */
  public boolean isVariable()
  {
    return theMaximum != theMinimum;
  }


  // ----- VALUE SEMANTICS

  /**
   * Test if this instance is semantically equal to another.
   *
   * @param obj Instance to test against.
   * @return true if object is a multiplicity and it has the same value.
   */
  public boolean equals(Object obj)
  {
    if (obj == null || !(obj instanceof Multiplicity))
    {
      return false;
    }
    Multiplicity them = (Multiplicity)obj;
    return them.theMaximum == this.theMaximum && them.theMinimum == this.theMinimum;
  }

  /**
   * Gets the hash code for this object.
   *
   * @return The hash code of this object.
   */
  public int hashCode()
  {
    // The hash uses the same two fields as equals, so equal instances always have equal hash
    // codes.
    int hash = 17;
    hash = hash * 37 + theMinimum;
    hash = hash * 37 + theMaximum;
    return hash;
  }

  /**
   * Converts the multiplicity state to a string, which is a numeric
   * value for a fixed quantity, or a variable value of the
   * form minimum..(maximum|*).
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(Integer.toString(theMinimum));
    // Fixed values print as one number. For example, (2, 2) gives "2", (1, 3) gives "1..3" and (0,
    // UNBOUNDED) gives "0..*". These forms parse back to equal values, except (0, 0), which prints
    // "0", and parse rejects that.
    if (theMaximum != theMinimum)
    {
      sb.append("..");
      if (theMaximum == UNBOUNDED)
      {
        sb.append('*');
      }
      else
      {
        sb.append(Integer.toString(theMaximum));
      }
    }
    return sb.toString();
  }


}
