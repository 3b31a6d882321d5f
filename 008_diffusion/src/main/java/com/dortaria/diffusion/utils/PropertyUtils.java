package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * String-value property utilities.
 *
 */
@Immutable
public final class PropertyUtils {

    private PropertyUtils() {
        // Disable construction of utility class
    }

    /**
     * Try to parse the given string as a set of strings.
     * <p>
     * The format used is a comma-separated list of quoted strings.
     * <p>
     * Single and double quote characters are valid tokens and can be used for
     * the start and end of a quoted string. The start and end tokens must match.
     *
     * @param stringValue the string form
     * @return the parsed data
     * @throws IllegalArgumentException if the starting and ending quote characters don't match or if the input contains
     *         an unterminated escape sequence
     */
    public static Set<String> stringToSet(String stringValue) {
        // Duplicate values collapse into one, so the set may hold fewer entries than the input has
        // quoted strings.
        return ImmutableSet.from(stringToList(stringValue));
    }

    /**
     * As {@link #stringToSet(String)} but ordered and without duplicate removal.
     *
     * @param stringValue String value, not <code>null</code>
     * @return the parsed data
     * @throws IllegalArgumentException if the starting and ending quote characters don't match or if the input contains
     *         an unterminated escape sequence
     */
    public static List<String> stringToList(String stringValue) {
        List<String> values = new ArrayList<>();
        stringToCollection(stringValue, values);
        return values;
    }

    /**
     * Text outside quotes is skipped, so commas, spaces or any other separator all work, and
     * unquoted words are dropped. Empty input yields no values.
     */
    private static void stringToCollection(String stringValue, Collection<String> collection) {
        StringBuilder sb = new StringBuilder();

        tokenLoop:
        for (int pos = 0; pos < stringValue.length(); pos++) {
            char c = stringValue.charAt(pos);

            if (isQuote(c)) {
                // Step past the opening quote. The builder is shared by all tokens, so it must be
                // cleared before each one.
                pos++;

                sb.setLength(0);
                boolean escaped = false;
                for (; pos < stringValue.length(); pos++) {
                    char vc = stringValue.charAt(pos);

                    // A backslash makes the next character literal. No other escapes are
                    // interpreted, so "\n" yields the letter n.
                    if (escaped) {
                        sb.append(vc);
                        escaped = false;
                    } else if (vc == '\\') {
                        escaped = true;
                    } else if (vc == c) {
                        collection.add(sb.toString());
                        // The outer loop's increment then moves past the closing quote.
                        continue tokenLoop;
                    } else {
                        sb.append(vc);
                    }
                }

                // Ran-off the end
                throw new IllegalArgumentException("Mis-quoted input");
            }
        }
    }

    /**
     * Convert a set of strings into a comma-separated list of quoted strings.
     * <p>
     * The sets are sorted before being joined to produce a canonical representation of them.
     *
     * @param values the values
     * @return the set in string form
     */
    public static String setToString(Set<String> values) {
        // Sorting the escaped forms makes the output independent of set iteration order. The
        // result parses back through stringToSet.
        return values.stream().map(PropertyUtils::quoteAndEscape).sorted().collect(Collectors.joining(","));
    }

    /**
     * Quote and escape the given string so it is suitable for including as a String in a
     * property file.
     *
     * @param string the string
     * @return the quoted version
     */
    public static String quoteAndEscape(String string) {
        // Always wraps in double quotes. Single quotes inside are still escaped, so unescape
        // reverses this exactly.
        return '"' + escape(string) + '"';
    }

    /**
     * Escape the given string.
     * <p>
     * Escape characters are backslash, single quote and double quote.
     *
     * @param string the string
     * @return the escaped version
     */
    public static String escape(String string) {
        for (int i = 0; i < string.length(); i++) {
            char ci = string.charAt(i);
            // When nothing needs escaping, the same instance is returned. A builder is only
            // created at the first special character, seeded with the untouched prefix.
            if (isQuote(ci) || ci == '\\') {
                // The extra 10 is room for a few escapes; the builder grows if more are needed.
                StringBuilder sb = new StringBuilder(string.length() + 10);
                sb.append(string, 0, i);
                for (; i < string.length(); i ++) {
                    char cj = string.charAt(i);
                    switch (cj) {
                        case '"':
                            sb.append("\\\"");
                            break;

                        case '\\':
                            sb.append("\\\\");
                            break;

                        case '\'':
                            sb.append("\\'");
                            break;

                        default:
                            sb.append(cj);
                    }
                }
                return sb.toString();
            }
        }
        return string;
    }

    /**
     * Strip the quotes from the given string and unescape the result.
     *
     * @param text the quoted string
     * @return the corresponding unquoted string
     * @throws IllegalArgumentException
     */
    public static String unquoteAndUnescape(String text) throws IllegalArgumentException {
        return unescape(unquote(text));
    }

    /**
     * Strip the quotes from the given string.
     *
     * @param text the quoted string
     * @return the corresponding unquoted string
     * @throws IllegalArgumentException
     */
    public static String unquote(String text) throws IllegalArgumentException {
        // Both ends must be the same quote character and at least two characters are required, so
        // a lone quote is rejected. The inner text is not checked.
        if (text.length() < 2 || !isQuote(text.charAt(0))
                || text.charAt(text.length() - 1) != text.charAt(0)) {
            throw new IllegalArgumentException("Invalid input: " + text);
        }
        return text.substring(1, text.length() - 1);
    }

    /**
     * Is the given character a quote character.
     *
     * @param c the character
     * @return <code>true</code> if the character is one of the quote characters <code>'</code> or <code>"</code>.
     *         False otherwise.
     */
    public static boolean isQuote(char c) {
        return c == '\'' || c == '"';
    }

    /**
     * Process the given string to remove any escape characters according
     * to the rules defined in {@link #quoteAndEscape(String)}.
     *
     * @param s String to process, not <code>null</code>.
     * @return processed result.
     * @throws IllegalArgumentException if the input contains an unterminated escape sequence
     */
    public static String unescape(String s) {
        // With no backslash, the input is returned as is.
        if (s.indexOf('\\') < 0) {
            return s;
        }

        StringBuilder sb = new StringBuilder(s.length());

        boolean escaped = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            // A backslash is dropped and the character after it is kept literally, so a doubled
            // backslash yields one backslash.
            if (!escaped && c == '\\') {
                escaped = true;
            } else {
                sb.append(c);
                escaped = false;
            }
        }

        // A trailing lone backslash has nothing to escape and is rejected.
        if (escaped) {
            throw new IllegalArgumentException("Invalid input: " + s);
        }

        return sb.toString();
    }

    /**
     * Convert a map of strings into a form-like structure.
     * <p>
     * Each element is of the form <code>"foo":"bar"</code>.
     *
     * @param map the map
     * @return the map form
     */
    public static String mapToString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean separator = false;
        // Entries follow the map's own iteration order and are not sorted, unlike setToString. An
        // empty map gives "{}". A null key or value fails inside escape.
        for (Map.Entry<String, String> entry: map.entrySet()) {
            if (separator) {
                sb.append(',');
            } else {
                separator = true;
            }

            sb.append(quoteAndEscape(entry.getKey()))
                    .append(':')
                    .append(quoteAndEscape(entry.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Determines whether the property key is a "fixed" property.
     * <p>
     * A property is deemed "fixed" if and only if it starts with the '$' character.
     * <br>
     * E.g.
     * <ul>
     *     <li>{@code $IsOpenOnCurrentServer: true}</li>
     *     <li>{@code $MyProperty: null}</li>
     * </ul>
     *
     * @param key The property key.
     * @return {@code true} if the property is "fixed".
     */
    public static boolean isFixedSessionProperty(final String key) {
        // An empty key is never fixed.
        return !key.isEmpty() && key.charAt(0) == '$';
    }
}
