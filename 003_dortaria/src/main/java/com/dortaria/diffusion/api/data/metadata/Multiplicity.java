package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * <code>Multiplicity</code> represents the multiplicity of a metadata item,
 * e.g. a field, in a model. A multiplicity always has a defined minimum, e.g.
 * "0", and can have an undefined maximum (represented as "*"), or a defined maximum
 * number, e.g. "4".
 * </p>
 * <p>
 * The more common multiplicities have pre-defined "static" instances, e.g.
 * <code>Multiplicity.SINGLE_REQUIRED</code>.
 * </p>
 */
public final class Multiplicity implements Serializable {
//==============================================================================
//== CONSTANTS =================================================================
//==============================================================================

    private static final long serialVersionUID = 1;

    /**
     * Constant value used to represent an "unbounded" maximum, i.e. "*".
     */
    public static final int UNBOUNDED = -1;

    /**
     * Both constructors accept the arguments used below, so these are set once the class is
     * loaded. isSingleRequired and isSingleOptional compare against them.
     */
    public static Multiplicity SINGLE_REQUIRED;
    public static Multiplicity SINGLE_OPTIONAL;

    static { 
        try {
            SINGLE_REQUIRED=new Multiplicity(1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    };
      
    static { 
        SINGLE_OPTIONAL = null;
        try {
            SINGLE_OPTIONAL=new Multiplicity(0,1);
        }
        catch (Exception ex) {
             ex.printStackTrace();
        }
    };
   
    
//==============================================================================
//== INSTANCE VALUES ===========================================================
//==============================================================================
    private int theMinimum = 1;
    private int theMaximum = 1;

//==============================================================================
//== CONSTRUCTORS ==============================================================
//==============================================================================

    /**
     * Instantiates a fixed multiplicity instance.
     *
     * @param number both minimum and maximum bound for multiplicity
     * @throws APIException if the number is less than 1
     */
    public Multiplicity(int number) throws APIException {
        // Zero is rejected here, so "0" cannot be parsed as a fixed multiplicity; an empty range
        // has to be written "0..0".
        if (number < 1) {
            throw new APIException("Fixed multiplicity must be greater than 0");
        }
        theMinimum = number;
        theMaximum = number;
    }

    /**
     * Instantiates a new multiplicity instance.
     *
     * @param minimum the minimum
     * @param maximum the maximum
     * @throws APIException the API exception
     */
    public Multiplicity(int minimum, int maximum) throws APIException {
        if (minimum < 0) {
            throw new APIException("Multiplicity 'minimum' value " + minimum + " is negative");
        }
        // UNBOUNDED (-1) skips the ordering check. Any other negative maximum is below the
        // non-negative minimum and is rejected. Equal bounds, for example 2..2, are allowed and
        // count as fixed.
        if (maximum != UNBOUNDED && minimum > maximum) {
            throw new APIException("Multiplicity 'minimum' value " + minimum + " is greater than 'maximum' value " + maximum);
        }
        theMinimum = minimum;
        theMaximum = maximum;
    }

    /**
     * Parses the multiplicity (cardinality) from a string.  This supports
     * a range of options "n", "n..m" or "n..*".
     *
     * @param value the textual description
     * @return the corresponding Multiplicity
     * @throws APIException
     */
    public static Multiplicity parse(String value) throws APIException {
        // asStringPattern is initialised after the static blocks above, because static fields
        // initialise in textual order, so those blocks must not call parse. A null value throws
        // NullPointerException from the matcher.
        final Matcher matcher = asStringPattern.matcher(value);

        if (!matcher.matches()) {
            throw new APIException(String.format("Cannot parse Multiplicity \"%s\"", value));
        }

        final String minStr = matcher.group(1);
        // Group 3 is the maximum without the "..". For example, "2..5" gives min "2" and max "5";
        // "2..*" gives max "*"; "3" leaves it null.
        final String maxStr = matcher.group(3);

        // A digit run too long for an int throws NumberFormatException, not APIException.
        if (maxStr == null)
            return new Multiplicity(Integer.parseInt(minStr, 10));
        else
            return new Multiplicity(parseInt(minStr), parseInt(maxStr));
    }

    /**
     * Only the maximum can be "*", because the pattern allows only digits for the minimum.
     */
    private final static int parseInt(final String str) {
        return (str.equals("*")) ? Multiplicity.UNBOUNDED : Integer.parseInt(str, 10);
    }

    /**
     * Return the minimum bound of the multiplicity.
     *
     * @return minimum bound for multiplicity
     */
    public int getMinimum() {
        return theMinimum;
    }

    /**
     * Return the maximum bound of the multiplicity. The maximum may be
     * UNBOUNDED (indicating "*", representing infinite).
     *
     * @return maximum bound for multiplicity
     */
    public int getMaximum() {
        return theMaximum;
    }

    /**
     * Test whether the multiplicity has a defined (i.e. not unbounded) maximum.
     *
     * @return <samp>true</samp> if has defined maximum
     */
    public boolean hasMaximum() {
        return theMaximum != UNBOUNDED;
    }

    /**
     * Test for whether the multiplicity can be more than one element long,
     * i.e. the maximum bound is unbounded, or > 1).
     *
     * @return <samp>true</samp> if the multiplicity can be more than one, i.e.
     *         maximum is unbounded, or > 1
     */
    public boolean isRepeating() {
        // UNBOUNDED must be tested explicitly, because its value of -1 is not greater than 1.
        return theMaximum == UNBOUNDED
                ||
                theMaximum > 1;
    }

    /**
     * Test for whether the multiplicity specifies maximum to be 1.
     *
     * @return <samp>true</samp> if maximum is 1
     */
    public boolean isSingle() {
            return theMaximum == 1;
    }

    /**
     * Test for whether the multiplicity is min/max predefined "single required".
     *
     * @return <samp>true</samp> if maximum is 1 and minimum is 1
     */
    public boolean isSingleRequired() {
        // Compares bounds through equals, so any 1..1 instance matches, not just the shared
        // constant.
        return equals(SINGLE_REQUIRED);
    }

    /**
     * Test for whether the multiplicity is multiplicity predefined "single optional".
     *
     * @return <samp>true</samp> if maximum is 1 and minimum is 0
     */
    public boolean isSingleOptional() {
        return equals(SINGLE_OPTIONAL);
    }

    /**
     * Check if the range is fixed (static).
     *
     * @return <samp>true</samp> if the range is fixed (i.e. the maximum equals the minimum - static)
     */
    public boolean isFixed() {
        return theMaximum == theMinimum;
    }

    /**
     * Check if the range is variable.
     *
     * @return <samp>true</samp> if the repetition is not fixed (e.g. is 0..* or 3..5 - variable).
     */
    public boolean isVariable() {
        return theMaximum != theMinimum;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Multiplicity)) {
            return false;
        }
        final Multiplicity them = (Multiplicity) obj;
        return them.theMaximum == theMaximum && them.theMinimum == theMinimum;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
	public int hashCode() {
        assert(false) : "hashCode not designed";
        return -1;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
	public String toString() {
        // Produces text in the form parse reads. For example, fixed 3 gives "3", 0..-1 gives
        // "0..*", and 2..5 gives "2..5".
        final StringBuilder sb = new StringBuilder(Integer.toString(theMinimum));
        if (theMaximum != theMinimum || theMinimum == 0) {
            sb.append("..");
            if (theMaximum == UNBOUNDED)
                sb.append("*");
            else
                sb.append(Integer.toString(theMaximum));
        }
        return sb.toString();
    }

    private static Pattern asStringPattern = Pattern.compile("(\\d+)(\\.\\.(\\d+|\\*))?");

}
