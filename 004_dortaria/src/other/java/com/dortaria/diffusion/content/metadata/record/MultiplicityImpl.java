/*
 * Models how many times a metadata node may occur, as a minimum and a maximum, where a maximum of
 * -1 means unbounded. Instances come from the constructors or from parse, which reads text such as
 * "3", "1..5" or "0..*"; toString writes the same form back. The query methods derive each answer
 * from the two ints alone, and instances never change after construction.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

@Immutable
final class MultiplicityImpl implements MNode.Multiplicity {

    private final int theMinimum;
    private final int theMaximum;

    /**
     * Exactly one occurrence, with both the minimum and the maximum set to 1.
     */
    static final MNode.Multiplicity SINGLE_MULTIPLICITY = new MultiplicityImpl(1);

    private static final Pattern PARSE_PATTERN;

    static {
        // Group 1 is the minimum. Group 3, present only after "..", is either a number or "*".
        PARSE_PATTERN = Pattern.compile("(\\d+)(\\.\\.(\\d+|\\*))?");
    }

    /**
     * Worked examples: "3" gives (3,3), "1..5" gives (1,5), and "2..*" gives (2,-1). "0" parses
     * but is rejected by the constructor, because its maximum of 0 is below 1. Digits too large
     * for an int throw NumberFormatException.
     */
    public static MNode.Multiplicity parse(String value)
    throws IllegalArgumentException, NumberFormatException {
        Matcher matcher = PARSE_PATTERN.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(String.format("Cannot parse Multiplicity \"%s\"", value));
        }
        String minString = matcher.group(1);
        String maxString = matcher.group(3);
        if (maxString == null) {
            return new MultiplicityImpl(Integer.parseInt(minString, 10));
        }
        else {
            return new MultiplicityImpl(parseInt(minString), parseInt(maxString));
        }
    }

    private static int parseInt(String str) throws NumberFormatException {
        // "*" maps to -1, the unbounded marker that the constructor and the query methods check
        // for.
        return ("*".equals(str) ? -1 : Integer.parseInt(str, 10));
    }

    MultiplicityImpl(int occurrences)
    throws IllegalArgumentException {
        this(occurrences, occurrences);
    }

    /**
     * The minimum must be at least 0. The maximum must be -1 (unbounded), or else at least 1 and
     * not below the minimum. For example, (0,-1) and (0,1) pass, while (2,1) and (0,0) throw.
     */
    MultiplicityImpl(int min, int max)
    throws IllegalArgumentException {
        if (min < 0) {
            throw new IllegalArgumentException("Multiplicity minimum < 0");
        }
        if (max != -1) {
            if (max < 1) {
                throw new IllegalArgumentException("Multiplicity maximum < 1");
            }
            if (min > max) {
                throw new IllegalArgumentException("Multiplicity minimum > maximum");
            }
        }
        this.theMinimum = min;
        this.theMaximum = max;
    }

    @Override
    public int minimum() {
        return theMinimum;
    }

    @Override
    public int maximum() {
        return theMaximum;
    }

    @Override
    public boolean hasMaximum() {
        return theMaximum != -1;
    }

    @Override
    public boolean isRepeating() {
        // An unbounded maximum counts as repeating. So do (0,-1) and (1,5), but (0,1) does not.
        return theMaximum == -1 || theMaximum > 1;
    }

    @Override
    public boolean isSingle() {
        return theMaximum == 1;
    }

    @Override
    public boolean isSingleRequired() {
        return theMinimum == 1 && theMaximum == 1;
    }

    @Override
    public boolean isSingleOptional() {
        return theMinimum == 0 && theMaximum == 1;
    }

    @Override
    public boolean isFixed() {
        // Never true for an unbounded multiplicity, because the minimum is at least 0 while the
        // maximum is -1.
        return theMinimum == theMaximum;
    }

    @Override
    public boolean isVariable() {
        return theMinimum != theMaximum;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MultiplicityImpl)) {
            return false;
        }
        MultiplicityImpl them = (MultiplicityImpl) obj;
        return them.theMaximum == this.theMaximum && them.theMinimum == this.theMinimum;
    }

    @Override
    public int hashCode() {
        // Combines both fields in a way consistent with equals, so equal multiplicities hash
        // alike.
        int hash = 17;
        hash = 37 * hash + theMinimum;
        hash = 37 * hash + theMaximum;
        return hash;
    }

    @Override
    public String toString() {
        // Examples: (3,3) becomes "3", (0,1) becomes "0..1", and (2,-1) becomes "2..*". Each
        // output parses back to the same values.
        StringBuilder sb = new StringBuilder(Integer.toString(theMinimum));
        if (theMaximum != theMinimum) {
            sb.append("..");
            if (theMaximum == -1) {
                sb.append('*');
            }
            else {
                sb.append(Integer.toString(theMaximum));
            }
        }
        return sb.toString();
    }

}
