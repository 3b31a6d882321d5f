package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes the number of times that a node can occur. The minimum number of
 * times a node may occur can be zero (0), or more, if the minimum number of
 * occurrences is fixed. The maximum number of times a type may occur may be
 * unbounded, or may be fixed at any number greater than the minimum value.
 *
 * <code>Multiplicity</code> objects are immutable.
 *
 * The schema below provides simple examples of multiplicity.
 *
 <pre>

    "schema": {
          "namespace": "com.acme.records",
          "name": "mixedPortfolioRecord",
          "type": "record",
          "fields": [
              {"name":"description",
               "type":"string",
               "scale":0,
                <b>"allowsEmpty":false</b>
               },

              {"name":"oldMissionPokemon",
               "type":"string",
               "scale":0,
                <b>"allowsEmpty":true</b>
               },

              {"name":"tradeHistory",
                "type":"subRecord",
                <b>"allowsEmpty":false</b>
               },

               {"name":"newMissionPokemon",
                "type":"string",
                "scale":0,
                <b>"allowsEmpty":true</b>
                }

        ]
      },
      "subRecord":{
           "name":"subRecord",
           "type":{"type":"record"},
           "fields":[
               <b>{"name":"tradeInput","type":"string","scale":0},
               {"name":"tradeOutput","type":"string","scale":3}</b>
            ]
         }
      </pre>

 * <p>
 * Single multiplicity ("{&quot;name&quot;:&quot;description&quot;,
 * &quot;type&quot;:&quot;string&quot;, &quot;scale&quot;:0,
 * <b>allowsEmpty:false</b> }") means that the "description" field must appear
 * exactly once.
 * <p>
 * Optional single multiplicity means that the field must appear either zero or
 * one times ("{&quot;name&quot;:&quot;oldMissionPokemon&quot;,
 * &quot;type&quot;:&quot;string&quot;, &quot;scale&quot;:0,
 * <b>allowsEmpty:true</b> }") means that the field may either be present or
 * missing from a representation of the describing record.
 * <p>
 * Since "subRecord" has a specified minimum multiplicity of 1 and no
 * maximum, it means that the sub-record "tradeHistory" must appear at least
 * once in the message that defines "message1". Its maximum multiplicity is
 * unbounded.
 * <p>
 * "{&quot;name&quot;:&quot;newMissionPokemon&quot;,
 * &quot;type&quot;:&quot;string&quot;, &quot;scale&quot;:0,
 * <b>allowsEmpty:true</b> }" means that the field must be of optional single
 * multiplicity.
 * </p>
 * Note: If the "type" construct does not specify a String value then the
 * {@link MNode#getMultiplicity()} function presumes "type" references a record
 * definition.
 * <p>
 * Note: A field instance is defined with two possible multiplicity values (see
 * above).:
 * <ol>
 * <li>A <i>hard</i> multiplicity that defines the domain of allowed values to
 * which a field may take, as detailed in the {@link Multiplicity} description.
 * For an {@link MField}, this specifies the problem domain itself and may not
 * be changed.
 * <li>A <i>contextual</i> multiplicity that describes whether the field must be
 * present or not when a value is sent to a topic, as defined by the field's
 * parent record. For an {@link MField}, a reference to the parent record can be
 * obtained by calling {@link MNode#getParent()}. However, when the field is
 * defined as a member of a sub-record, this is a different parent record to
 * that of the root record. The contextual multiplicity of a field may only be
 * queried - it cannot be changed.</li>
 * </ol>
 * In the example above, the "description" field has a <i>hard</i> multiplicity
 * of 1 and a contextual multiplicity of 1. This means that it must always have
 * a value when sent to the topic - no other values can be specified. The
 * "newMissionPokemon" field, however, has a <i>hard</i> multiplicity of zero or
 * one, meaning that it may be omitted from the message, or it may take a value
 * of 1. In this context, however, the field has contextual multiplicity of 1.
 * <p>
 * Note that a contextual multiplicity may not be more restrictive (that is, a
 * smaller range of values) than the <i>hard</i> multiplicity of the field.
 */
@SuppressWarnings("javadoc")
public final class Multiplicity implements Serializable {

    /**
     * Fixed so serialised forms stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defines an unbounded maximum.
     */
    public static final int UNBOUNDED = -1;

    /**
     * Exactly one. An instance of {@link MField} with this multiplicity is always
     * mandatory.
     */
    public static final Multiplicity SINGLE_REQUIRED = internalCreateMultiplicity(1, 1);

    /**
     * Zero or one. An instance of {@link MField} with this multiplicity is always
     * optional.
     */
    public static final Multiplicity SINGLE_OPTIONAL = internalCreateMultiplicity(0, 1);

    /**
     * The minimum number of times an element can occur.
     */
    private int theMinimum = 1;

    /**
     * The maximum number of times an element can occur, or <code>UNBOUNDED</code>
     */
    private int theMaximum = 1;

    /**
     * Creates a multiplicity for a fixed number of occurrences.
     *
     * @param number The number of occurrences
     * @throws APIException If the number is less than one
     */
    public Multiplicity(
        int number)
        throws APIException {

        // Zero is refused here, so a fixed count of none can only be built as new Multiplicity(0,
        // 0).
        if (number < 1) {
            throw new APIException("Fixed multiplicity must be greater than 0");
        }
        theMinimum = number;
        theMaximum = number;
    }

    /**
     * Creates a multiplicity for a variable number of occurrences.
     *
     * @param minimum the minimum number of occurrences
     * @param maximum the maximum number of occurrences, or {@link #UNBOUNDED}
     * @throws APIException If the minimum is less than zero, or the maximum is
     *             less than the minimum.
     */
    public Multiplicity(
        int minimum,
        int maximum)
        throws APIException {

        if (minimum < 0) {
            throw new APIException(
                "Multiplicity 'minimum' value " + minimum + " is negative");
        }
        // -1 is the only accepted negative maximum; any other, such as (0, -2), fails the minimum
        // > maximum test.
        if ((maximum != UNBOUNDED) && (minimum > maximum)) {
            throw new APIException(
                "Multiplicity 'minimum' value " + minimum +
                    " is greater than 'maximum' value " + maximum);
        }
        theMinimum = minimum;
        theMaximum = maximum;
    }

    /**
     * Called to create multiplicity instances of the provided {@link #SINGLE_REQUIRED}
     * and {@link #SINGLE_OPTIONAL} attributes.
     */
    private static Multiplicity internalCreateMultiplicity(int min, int max) {
        // The arguments are constants that always pass the constructor checks. The checked
        // exception is turned into an unchecked one so this can run in static initialisers.
        try {
            return new Multiplicity(min, max);
        } catch (APIException ex) {
            throw new RuntimeException(ex); // will never happen
        }
    }

    /**
     * Accepts "n", "n..m" or "n..*" with ASCII digits only. For example, "1..*" is one or more and
     * "0..1" is optional.
     */
    private static Pattern asStringPattern = Pattern.compile("(\\d+)(\\.\\.(\\d+|\\*))?");

    /**
     * Parse a String representation of a <code>Multiplicity</code>.
     * @param value The string representation
     * @return The <code>Multiplicity</code>
     * @throws APIException if the format was not valid
     */
    public static Multiplicity parse(String value) throws APIException {
        // matches() requires the whole string, so surrounding spaces fail; a null value throws
        // NullPointerException.
        Matcher matcher = asStringPattern.matcher(value);
        if (!matcher.matches()) {
            throw new APIException(String.format("Cannot parse Multiplicity \"%s\"", value));
        }
        String minStr = matcher.group(1);
        // Group 3 is null when there is no ".." part, giving a fixed count; "0" is therefore
        // rejected while "0..0" is accepted.
        String maxStr = matcher.group(3);
        if (maxStr == null) {
            return new Multiplicity(Integer.parseInt(minStr, 10));
        }
        // Digit runs beyond int range throw NumberFormatException, not APIException; a reversed
        // range such as "3..1" fails in the constructor.
        return new Multiplicity(parseInt(minStr), parseInt(maxStr));
    }

    private static int parseInt(String str) {
        // "*" can only reach here as the maximum, since group 1 holds digits only.
        return str.equals("*") ? UNBOUNDED : Integer.parseInt(str, 10);
    }


    /**
     * Returns the minimum number of items that must be present. This value may
     * be of zero or greater value.
     *
     * @return the minimum number of times that this item may occur
     */
    public int getMinimum() {
        return theMinimum;
    }

    /**
     * Returns the maximum number of items that may be present. This value may
     * be {@link #UNBOUNDED} or greater than zero.
     *
     * @return the maximum number of times that an item may occur, or
     *         {@link #UNBOUNDED}.
     */
    public int getMaximum() {
        return theMaximum;
    }

    /**
     * Indicates whether this multiplicity imposes a maximum. This method
     * returns <code>true</code> when {@link #getMaximum()} returns a value
     * other than {@link #UNBOUNDED}.
     *
     * @return <code>true</code> when this multiplicity has a bounded maximum
     */
    public boolean hasMaximum() {
        return theMaximum != UNBOUNDED;
    }

    /**
     * Indicates whether items of this type may be repeated. This method returns
     * <code>true</code> when {@link #getMaximum()} returns {@link #UNBOUNDED}
     * or a value greater than one.
     *
     * @return <code>true</code> when this multiplicity is that of an array.
     */
    public boolean isRepeating() {
        // UNBOUNDED is -1, so it needs its own test; the > 1 test alone would miss it.
        return (theMaximum == UNBOUNDED) || (theMaximum > 1);
    }

    /**
     * Indicates whether this item can occur at most once.
     *
     * @return <code>true</code> if the maximum number of occurrences of this
     *         multiplicity is one
     */
    public boolean isSingle() {
        // True for both 0..1 and 1..1; an unbounded maximum is never single.
        return theMaximum == 1;
    }

    /**
     * Indicates whether this item is mandatory.
     *
     * @return <code>true</code> if this multiplicity is a single, required
     *         instance of an element
     */
    public boolean isSingleRequired() {
        // Compares values, not identity, so any instance built as (1, 1), such as one parsed from
        // "1", counts.
        return equals(SINGLE_REQUIRED);
    }

    /**
     * Indicates whether this item is optional.
     *
     * @return <code>true</code> if this multiplicity is a single, optional
     *         instance of an element
     */
    public boolean isSingleOptional() {
        return equals(SINGLE_OPTIONAL);
    }

    /**
     * This multiplicity is fixed if it has a minimum and maximum number of
     * occurrences and they are the same.
     *
     * @return <code>true</code> if this multiplicity is fixed
     */
    public boolean isFixed() {
        // Since the minimum is never negative, an unbounded maximum is never fixed; 0..0 is fixed.
        return theMaximum == theMinimum;
    }

    /**
     * This multiplicity is variable if it has a minimum and maximum number of
     * occurrences and they are different.
     *
     * @return <code>true</code> if this multiplicity is variable
     */
    public boolean isVariable() {
        return theMaximum != theMinimum;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = (obj != null) &&
            (obj instanceof Multiplicity);
        if (result) {
            Multiplicity them = (Multiplicity) obj;
            result =
                (them.theMaximum == theMaximum) &&
                (them.theMinimum == theMinimum);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal instances hash alike. For
        // SINGLE_REQUIRED: (17*37+1)*37+1 = 23311.
        int hash = 17;

        hash = (37 * hash) + theMinimum;
        hash = (37 * hash) + theMaximum;

        return hash;
    }

    /**
     * Formats the content of the <code>Multiplicity</code> into a string.
     *
     * @return A string describing the <code>Multiplicity</code>.
     */
    @Override
    public String toString() {
        // Writes the form parse reads: 1..1 as "1", 0..1 as "0..1", and an unbounded maximum as
        // "*". For example, 2..-1 gives "2..*".
        StringBuilder sb = new StringBuilder(Integer.toString(theMinimum));
        if (theMaximum != theMinimum) {
            sb.append("..");
            if (theMaximum == UNBOUNDED) {
                sb.append('*');
            } else {
                sb.append(Integer.toString(theMaximum));
            }
        }

        return sb.toString();
    }

}
