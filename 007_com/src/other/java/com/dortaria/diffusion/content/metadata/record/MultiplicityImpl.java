package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link com.dortaria.diffusion.client.content.metadata.MNode.Multiplicity}.
 */
@Immutable
final class MultiplicityImpl implements MNode.Multiplicity
{
    /**
     * The minimum value must be at least 0.
     *
     * Negative values result in {@link java.lang.IllegalArgumentException}.
     */
    private final int theMinimum;
    /**
     * The maximum value can be {@code -1} if unlimited.
     *
     * The maximum must be at least 1.
     * <ul>
     *   <li>Negative values apart from {@code -1} result in {@link java.lang.IllegalArgumentException}.
     *   <li>A {@code 0} value results in {@link java.lang.IllegalArgumentException}.
     * </ul>
     */
    private final int theMaximum;
    /**
     * Constant for single required multiplicity.
     */
    static final MNode.Multiplicity SINGLE_MULTIPLICITY = new MultiplicityImpl(1);

    /**
     * Parsing pattern.
     */
    private static final Pattern PARSE_PATTERN =
        Pattern.compile("(\\d+)(\\.\\.(\\d+|\\*))?");

    /**
     * Class method to parse a multiplicity string and create an instance.
     *
     * @param value The value such as "0..18", "2" (fixed) or "3..*" (minimum multiplicity 3).
     * @return The descriptor.
     * @throws IllegalArgumentException If the format is wrong.
     * @throws NumberFormatException If a value is malformed.
     */
    public static MNode.Multiplicity parse(String value)
    throws IllegalArgumentException, NumberFormatException
    {
        // The pattern accepts digits only, so parse never passes a negative number, and "*" is
        // valid only as a maximum. "0..18" gives (0,18), "3..*" gives (3,-1) and "2" gives (2,2).
        Matcher matcher = PARSE_PATTERN.matcher(value);
        if(!matcher.matches())
        {
            throw new IllegalArgumentException(
                String.format("Cannot parse Multiplicity \"%s\"", value));
        }
        String minString = matcher.group(1);
        String maxString = matcher.group(3);
        if(maxString == null)
        {
            // A single number is a fixed count. "0" is rejected by the constructor because its
            // maximum would be 0.
            return new MultiplicityImpl(Integer.parseInt(minString, 10));
        }
        else
        {
            // Digit strings too large for an int throw NumberFormatException from
            // Integer.parseInt.
            return new MultiplicityImpl(
                parseInt(minString),
                parseInt(maxString));
        }
    }

    /**
     * Class method to parse an integer, with "*" meaning -1.
     *
     * @param str String.
     * @return Integer.
     * @throws NumberFormatException If not an integer or "*"
     */
    private static int parseInt(String str) throws NumberFormatException
    {
        return "*".equals(str) ? -1 : Integer.parseInt(str, 10);
    }

    /**
     * Create a new instance with a specific count.
     *
     * @param occurrences An fixed value greater than or equal to 1.
     * @throws IllegalArgumentException if {@code occurrences < 1}.
     */
    MultiplicityImpl(int occurrences) throws IllegalArgumentException
    {
        this(occurrences, occurrences);
    }

    /**
     * Create a new instance with an optional maximum.
     *
     * @param min The minimum value must be at least 0.
     * @param max The maximum can be {@code -1} if unlimited.
     * @throws IllegalArgumentException if the minimum is negative, or the maximum is not one of:
     *             <ul>
     *             <li>-1
     *             <li>A value greater than zero.
     *             </ul>
     *             Or the minimum is greater than the maximum.
     */
    MultiplicityImpl(int min, int max) throws IllegalArgumentException
    {
        if(min < 0)
        {
            throw new IllegalArgumentException("Multiplicity minimum < 0");
        }
        // An unlimited maximum skips the min > max check, so (5,-1) is valid.
        if(max != -1)
        {
            if(max < 1)
            {
                throw new IllegalArgumentException(
                    "Multiplicity maximum < 1");
            }
            if(min > max)
            {
                throw new IllegalArgumentException(
                    "Multiplicity minimum > maximum");
            }
        }
        theMinimum = min;
        theMaximum = max;
    }

    @Override
    public int minimum()
    {
        return theMinimum;
    }

    @Override
    public int maximum()
    {
        return theMaximum;
    }

    @Override
    public boolean hasMaximum()
    {
        return theMaximum != -1;
    }

    @Override
    public boolean isRepeating()
    {
        // An unlimited maximum counts as repeating, as does any fixed maximum above 1.
        return theMaximum == -1 || theMaximum > 1;
    }

    @Override
    public boolean isSingle()
    {
        return theMaximum == 1;
    }

    @Override
    public boolean isSingleRequired()
    {
        return theMinimum == 1 && theMaximum == 1;
    }

    @Override
    public boolean isSingleOptional()
    {
        return theMinimum == 0 && theMaximum == 1;
    }

    @Override
    public boolean isFixed()
    {
        return theMinimum == theMaximum;
    }

    @Override
    public boolean isVariable()
    {
        // Unlimited is always variable, because the minimum is never negative and so can never
        // equal -1.
        return theMinimum != theMaximum;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only another MultiplicityImpl can be equal. Other Multiplicity implementations always
        // compare unequal.
        if(obj instanceof MultiplicityImpl)
        {
            MultiplicityImpl them = (MultiplicityImpl)obj;
            return them.theMaximum == theMaximum
                && them.theMinimum == theMinimum;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // For example, (1,1) hashes to (17*37+1)*37+1 = 23311.
        int hash = 17;
        hash = 37 * hash + theMinimum;
        hash = 37 * hash + theMaximum;
        return hash;
    }

    @Override
    public String toString()
    {
        // This is the inverse of parse: (3,3) gives "3", (3,-1) gives "3..*" and (0,18) gives
        // "0..18".
        StringBuilder sb = new StringBuilder(Integer.toString(theMinimum));
        if(theMaximum != theMinimum)
        {
            sb.append("..");
            if(theMaximum == -1)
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
