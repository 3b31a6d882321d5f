package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborScalar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Format a {@link CborScalar} value as a {@link String} to replace the value in a JSON doc.
 * <p>
 * Parameterises the type of formatting and how the formatted value is to be inserted in the JSON
 * doc - surrounded in quotes (as a string) or not (as a JSON type).
 *  <ul>
 *  <li>{@code scale}
 *      specifies the scale of the formatted value (default 2 for decimal and 0 for integer)
 *  <li>{@code round} specifies the rounding mode (default {@code HALF_UP} for decimal
 *      {@code DOWN} for integer)
 *  <li>{@code type}
 *      specifies if the formatted value should be replaced into the JSON as a number or as a quoted string
 * </ul>
 * The default format applied to a decimal value is a non-quoted decimal (D Format) rounded to two decimal places. i.e.
 * equivalent to
 * <pre>{@code
 *     (format:"type:number,scale:2,round:half_up")
 * }</pre>
 * The default format applied to integer is a non-quoted base-10 (L Format). i.e.
 * equivalent to
 * <pre>{@code
 *     (format:"type:number,scale:0,round:down")
 * }</pre>
 */
@Immutable
public final class Formatter {

    /**
     * Used for DOUBLE values. Parse also starts from these settings, so omitted options give scale
     * 2, HALF_UP, number.
     */
    public static final Formatter DEFAULT_DECIMAL_FORMATTER = new Formatter(2, RoundingMode.HALF_UP, false);
    /**
     * Scale 0 means format(long) takes the Long.toString path and rounding never applies.
     */
    public static final Formatter DEFAULT_LONG_FORMATTER = new Formatter(0, RoundingMode.DOWN, false);

    private final int theScale;
    private final RoundingMode theRoundingMode;
    private final boolean thisFormatsAsString;

    private Formatter(int scale, RoundingMode roundingMode, boolean asString) {
        theScale = scale;
        theRoundingMode = roundingMode;
        thisFormatsAsString = asString;
    }

    /**
     * Format a {@link BigDecimal} value using the scale, rounding and type specified for this object.
     * @param result the BigDecimal value to format
     * @return the formatted value as a string
     */
    public String format(BigDecimal result) {
        BigDecimal formattedResult;
        // Rescales only when needed. With scale 2 and HALF_UP, 1.005 becomes 1.01 and 7 becomes
        // 7.00. BigDecimal throws ArithmeticException if the mode is UNNECESSARY and digits would
        // be lost.
        if (result.scale() != theScale) {
            formattedResult = result.setScale(theScale, theRoundingMode);
        } else {
            formattedResult = result;
        }
        String resultString = formattedResult.toString();
        return thisFormatsAsString ? asString(resultString) : resultString;
    }

    /**
     * Format a {@code long} value using the scale, rounding and type specified for this object.
     * @param result the long value to format
     * @return the formatted value as a string
     */
    public String format(long result) {
        // With scale 2, 5 goes through BigDecimal and becomes 5.00.
        if (theScale > 0) {
            // Convert to a BigDecimal so that the scale is applied as for any other decimal
            return format(new BigDecimal(result));
        } else {
            // Just use Long.toString() which is the most efficient method. The formatter rounding mode won't
            // apply to this type of number because the scale is 0
            String resultString = Long.toString(result);
            return thisFormatsAsString ? asString(resultString) : resultString;
        }
    }

    /**
     * Format a {@link CborScalar} value using the scale, rounding and type specified for this object.
     * @param value the {@link CborScalar} value to format
     * @return the formatted value as a string
     * @throws OperationException if the value cannot be formatted as required
     */
    public String format(CborScalar value) throws OperationException {
        // Booleans and nulls are allowed only as strings. Strings become numbers only if they
        // parse as decimals; otherwise OperationException is thrown.
        switch (value.type()) {
        case BOOLEAN:
            if (thisFormatsAsString) {
                return asString(value.toString());
            } else {
                throw new OperationException("Cannot format boolean as a number");
            }
        case DOUBLE:
            return format(value.asDecimal());
        case LONG:
            return format(value.asLong());
        case NULL:
            if (thisFormatsAsString) {
                return asString(value.toString());
            } else {
                throw new OperationException("Cannot format null as a number");
            }
        case STRING:
            // Strings are quoted if the format is a string type, otherwise they are parsed as numbers
            if (thisFormatsAsString) {
                return asString(value.toString());
            } else {
                try {
                    return format(value.asDecimal());
                } catch (NumberFormatException ex) {
                    throw new OperationException("Cannot format string as a number");
                }
            }
        default:
            throw new OperationException("Unrecognised scalar value");
        }
    }

    public int getScale() {
        return theScale;
    }

    public RoundingMode getRoundingMode() {
        return theRoundingMode;
    }

    public boolean formatsAsString() {
        return thisFormatsAsString;
    }

    @Override
    public int hashCode() {
        // Settings-based equality lets SetToPointerOperation compare formatters by value.
        return Objects.hash(theScale, theRoundingMode, thisFormatsAsString);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Formatter)) {
            return false;
        }
        Formatter other = (Formatter) obj;
        return theScale == other.theScale
            && theRoundingMode == other.theRoundingMode
            && thisFormatsAsString == other.thisFormatsAsString;
    }

    @Override
    public String toString() {
        // Output such as scale=2,round=half_up,type=number is itself accepted by parse.
        return "scale=" + theScale
            + ",round=" + theRoundingMode.toString().toLowerCase()
            + ",type=" + (thisFormatsAsString ? "string" : "number");
    }

    // Create a Formatter from a format specification
    public static Formatter parse(String format) throws IllegalArgumentException {
        // Options are comma-separated key=value or key:value pairs, for example
        // s:3,r:half_even,t:string.
        Map<String, String> map = parameterMap(format);
        int scale = DEFAULT_DECIMAL_FORMATTER.getScale();
        RoundingMode roundingMode = DEFAULT_DECIMAL_FORMATTER.getRoundingMode();
        boolean asString = false;
        boolean hasScale = false;
        boolean hasRound = false;
        boolean hasType = false;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Keys and values are matched case-insensitively. Any leading part of an option name
            // selects it, so s, sc and scale all mean scale.
            String key = entry.getKey().toLowerCase();
            String value = entry.getValue().toLowerCase();
            if ("scale".startsWith(key)) {
                // These flags catch one option given under two abbreviations, such as s and scale,
                // which the map holds as different keys.
                if (hasScale) {
                    throw new IllegalArgumentException("Duplicate 'scale' option in format");
                }
                scale = parseScale(value);
                hasScale = true;
            } else if ("round".startsWith(key)) {
                if (hasRound) {
                    throw new IllegalArgumentException("Duplicate 'round' option in format");
                }
                roundingMode = parseRoundingMode(value);
                hasRound = true;
            } else if ("type".startsWith(key)) {
                if (hasType) {
                    throw new IllegalArgumentException("Duplicate 'type' option in format");
                }
                asString = parseType(value);
                hasType = true;
            } else {
                throw new IllegalArgumentException("Invalid option '" + key + "' in format");
            }
        }

        return new Formatter(scale, roundingMode, asString);
    }

    private static Map<String, String> parameterMap(String format) {
        Map<String, String> map = new HashMap<>();
        for (String option : format.split(",")) {
            // Either = or : separates key from value. A pair that does not split into exactly two
            // parts is rejected.
            String[] pair = option.split("=|:");
            if (pair.length != 2) {
                throw new IllegalArgumentException("Invalid format option '" + option + "'");
            }
            String key = pair[0].trim();
            // Repeats of the same raw key are rejected here, before abbreviation matching.
            if (map.put(key, pair[1].trim()) != null) {
                throw new IllegalArgumentException("Duplicate format option '" + key + "'");
            }
        }
        return map;
    }

    private static int parseScale(String scale) {
        try {
            int result = Integer.parseInt(scale);
            // Negative scales are refused. Zero is allowed and formats without a fraction.
            if (result < 0) {
                throw invalidOption("scale", scale);
            }
            return result;
        } catch (NumberFormatException ex) {
            throw invalidOption("scale", scale);
        }
    }

    private static RoundingMode parseRoundingMode(String round) {
        try {
            // The value must be a full RoundingMode name in any case, such as half_even or
            // ceiling. Abbreviations are not accepted.
            return RoundingMode.valueOf(round.toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw invalidOption("round", round);
        }
    }

    private static boolean parseType(String type) {
        // Any leading part of string or number is accepted, such as s or num.
        if ("string".startsWith(type)) {
            return true;
        } else if ("number".startsWith(type)) {
            return false;
        } else {
            throw invalidOption("type", type);
        }
    }

    private static IllegalArgumentException invalidOption(String option, String value) {
        return new IllegalArgumentException("Invalid '" + option + "' option '" + value + "' in format");
    }

    private static String asString(String string) {
        // The quotes make the value a JSON string in the patch.
        return '"' + string + '"';
    }
}
