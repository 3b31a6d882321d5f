package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link MNode.Multiplicity}.
 */
@Immutable
final class MultiplicityImpl
    implements MNode.Multiplicity
{
    // Class fields
    /** The single-multiplicity-instance */
    static final MNode.Multiplicity SINGLE_MULTIPLICITY = new MultiplicityImpl(1);
    /**
     * Accepts "i", "i..j" or "i..*", made of ASCII-range decimal digits only, with no sign or
     * spaces. Group 3 holds j or "*", and is null when there is no range part. Long digit strings
     * still overflow int and throw NumberFormatException.
     */
    private static final Pattern PARSE_PATTERN =
        Pattern.compile("(\\d+)(\\.\\.(\\d+|\\*))?");


    /**
     * Parses a {@link MNode.Multiplicity} from the given string
     *
     * @param mString the multiplicity string
     * @return the created multiplicity
     * @throws IllegalArgumentException if the specified String doesn't represent a valid or legal multiplicity
     * @throws NumberFormatException if either the left- or the right-hand side 
     * is not a string representation of a signed decimal integer which fits in the range of type int
     */
    public static MNode.Multiplicity parse(String mString)
        throws IllegalArgumentException, NumberFormatException
    {
        Matcher m = PARSE_PATTERN.matcher(mString);
        if (!m.matches())
        {
            throw new IllegalArgumentException(
                String.format("Cannot parse Multiplicity \"%s\"", mString));
        }
        String iStr = m.group(1);
        String jStr = m.group(3);
        if (jStr == null)
        {
            // A lone number n means exactly n. "0" is therefore rejected by the constructor,
            // because the maximum must be at least 1.
            return new MultiplicityImpl(Integer.parseInt(iStr, 10));
        }
        else
        {
            // "2..*" gives minimum 2 and maximum -1 (no limit). "3..2" passes the pattern but
            // fails in the constructor.
            return new MultiplicityImpl(parseInt(iStr),
                                        parseInt(jStr));
        }
    }


    /**
     * Parses one side of a multiplicity String "i..j", where j may be the
     * star character. Will return -1 if the string is the star ('*')
     * character, otherwise will parse it as a decimal integer.
     *
     * @param str the string to parse
     * @return the int extracted from the string
     * @throws NumberFormatException if not valid
     */
    private static int parseInt(String str) throws NumberFormatException {
        // Only the right-hand side can be "*", because the pattern allows digits alone on the
        // left.
        return "*".equals(str) ?
            -1 :
            Integer.parseInt(str, 10);
    }


    // Instance fields
    private final int theMinimum;
    /**
     * Either -1 for no upper limit, or at least 1 and never below theMinimum.
     */
    private final int theMaximum;


    /**
     * Constructor
     *
     * @param exactVal the exact (fixed) number of occurrences.
     * Must be >= 1
     * @throws IllegalArgumentException if {@code exactVal} < 1
     */
    MultiplicityImpl(int exactVal)
        throws IllegalArgumentException
    {
        this(exactVal, exactVal);
    }


    /**
     * Constructor
     *
     * @param minVal the minimum number of occurrences (must be >= 0)
     * @param maxVal the maximum number of occurrences (must be >= 1) or
     * -1 to indicate no maximum
     * @throws IllegalArgumentException if {@code minVal} < 0 or
     * if {@code maxVal} < -1, is equal to 0, or if {@code minVal} > {@code maxVal}
     */
    MultiplicityImpl(int minVal, int maxVal)
        throws IllegalArgumentException
    {
        if (minVal < 0)
        {
            throw new IllegalArgumentException("Multiplicity minimum < 0");
        }
        // A maximum of -1 skips both checks, so any non-negative minimum may be unbounded. Every
        // other value below 1, including 0, is rejected.
        if (maxVal != -1)
        {
            if (maxVal < 1)
            {
                throw new IllegalArgumentException("Multiplicity maximum < 1");
            }
            else if (minVal > maxVal)
            {
                throw new IllegalArgumentException("Multiplicity minimum > maximum");
            }
        }
        theMinimum = minVal;
        theMaximum = maxVal;
    }


    /**
     * Returns the minimum number of occurrences
     *
     * @return the minumum occurrences
     */
    @Override
    public int minimum()
    {
        return theMinimum;
    }


    /**
     * Returns the maximum number of occurrences, or -1 if there is none
     *
     * @return the maximum occurrences
     */
    @Override
    public int maximum()
    {
        return theMaximum;
    }


    /**
     * Returns true if there is a maximum
     *
     * @return true if there is a maximum
     */
    @Override
    public boolean hasMaximum()
    {
        return theMaximum != -1;
    }


    /**
     * Returns true if there can potentially be multiple occurrences
     *
     * @return true if there can potentially be multiple occurrences
     */
    @Override
    public boolean isRepeating()
    {
        // Naturally, *is* repeating
        return theMaximum == -1 || theMaximum > 1;
    }


    /**
     * Returns true if this field can appear at most once
     *
     * @return true if this field can appear at most once
     */
    @Override
    public boolean isSingle()
    {
        return ! isRepeating();
    }


    /**
     * Returns true if isSingle() and the field must appear
     *
     * @return true if isSingle() and the field must appear
     */
    @Override
    public boolean isSingleRequired()
    {
        // "1" and "1..1" both produce this state and compare equal.
        return theMinimum == 1 && theMaximum == 1;
    }


    /**
     * Returns true if isSingle() and the field can be elided
     *
     * @return true if isSingle() and the field can be elided
     */
    @Override
    public boolean isSingleOptional()
    {
        return theMinimum == 0 && theMaximum == 1;
    }


    /**
     * Returns true if the minimum and maximum number of occurrences
     * are the same
     *
     * @return true if the number of occurrences is fixed
     */
    @Override
    public boolean isFixed()
    {
        // An unbounded multiplicity is never fixed, because the minimum is never negative. For
        // example, "2..*" is variable.
        return theMinimum == theMaximum;
    }


    /**
     * Returns true if the minimum and maximum number of occurrences
     * differ
     *
     * @return true if the number of occurrences can vary
     */
    @Override
    public boolean isVariable()
    {
        return theMinimum != theMaximum;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        // Only equals another MultiplicityImpl
        if (o != null && o instanceof MultiplicityImpl)
        {
            MultiplicityImpl them = (MultiplicityImpl) o;
            return them.theMaximum == theMaximum &&
                them.theMinimum == theMinimum;
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // For example, 1..* hashes to (37 * 17 + 1) * 37 - 1 = 23309.
        int hash = 17;
        hash = 37 * hash + theMinimum;
        hash = 37 * hash + theMaximum;
        return hash;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(Integer.toString(theMinimum));
        // A fixed multiplicity prints one number, so "1..1" becomes "1". Output from this method
        // always parses back to an equal value.
        if (theMaximum != theMinimum)
        {
            sb.append("..");
            if (theMaximum == -1)
            {
                sb.append("*");
            }
            else
            {
                sb.append(Integer.toString(theMaximum));
            }
        }
        return sb.toString();
    }
}
