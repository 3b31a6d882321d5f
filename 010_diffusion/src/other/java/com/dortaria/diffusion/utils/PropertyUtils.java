package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.java7.Streams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Utilities to manipulate property configuration expressed as strings.
 * <P>
 * This class provides conversion between strings and collection, and in particular {@link Set}s
 * and {@link Map}s.
 * </P><P>
 * Values allowed within the containers are delimited by double-quotes, that is {@code '"'} or
 * single-quotes, that is {@code '\''}. Items within the quotes are treated as literal;
 * a backslash causes the character after it to be added as the literal character.
 * </P>
 */
@Immutable
public final class PropertyUtils {
  /**
   * Only static methods are offered, so the class is never instantiated.
   */
  private PropertyUtils() {
    // prevent instantiation
  }


  /**
   * As {@link #stringToList(String)}, but converted to a {@link Set}.
   * This method is safe for use where duplicate values are present.
   *
   * @param stringValue to be split into a {@link Set}.
   * @return unmodifiable {@link Set} containing the split values from {@code stringValue}.
   */
  public static Set<String> stringToSet(String stringValue) {
    // Duplicate members in the input collapse into a single element.
    return ImmutableSet.from(stringToList(stringValue));
  }

  /**
   * Expand a string list of quoted arguments and return them in a {@link List}.
   *
   * @param stringValue to be split into a {@link List}.
   * @return {@link List} containing the split values from {@code stringValue}.
   */
  public static List<String> stringToList(String stringValue) {
    List<String> list = new ArrayList<String>();
    stringToCollection(stringValue, list);
    return list;
  }

  /**
   * Unquoted text contributes nothing. `'a', b, "c"` yields [a, c], and an input with no quotes
   * yields an empty collection.
   */
  private static void stringToCollection(String stringValue, Collection<String> collection) {
    StringBuilder sb = new StringBuilder();
    outer:
    for (int pos = 0; pos < stringValue.length(); pos++) {
      char c = stringValue.charAt(pos);
      // characters outside quotes, such as commas or whitespace, are ignored
      if (isQuote(c)) {
        // skip ahead reading until we get the corresponding close quote
        pos++;
        // The builder is shared across members, so it is reset at each opening quote.
        sb.setLength(0);
        boolean escaped = false;
        // Only the quote that opened the member closes it. Inside double quotes a single quote is
        // literal, so "it's" yields it's.
        for (; pos < stringValue.length(); pos++) {
          char vc = stringValue.charAt(pos);
          if (escaped) {
            sb.append(vc);
            escaped = false;
          }
          else if (vc == '\\') {
            escaped = true;
          }
          else if (vc == c) {
            // found end of this quoted member
            collection.add(sb.toString());
            // Skips the mis-quote failure. The outer increment then moves past the closing quote.
            continue outer;
          }
          else {
            // append this verbatim as part of the quoted content.
            sb.append(vc);
          }
        }
        // Reached only when input ends inside a quote, for example `"abc` or `"a\"` where the
        // final quote is escaped.
        throw new IllegalArgumentException("Mis-quoted input");
      }
    }
  }

  /**
   * Convert a set of strings to a string representation so they can be transported
   * via the properties parser. The quoted values are sorted and separated by commas.
   *
   * @param values set of values to convert to a string.
   *
   * @return {@link String} representing the set suitable for use with the properties parser.
   * @see #stringToSet(String)
   */
  public static String setToString(Set<String> values) {
    // Sorting the escaped, quoted form makes the output independent of the set's iteration order.
    return Streams.stream(values).
        map(PropertyUtils::quoteAndEscape).
        sorted().
        collect(Collectors.joining(","));
  }

  /**
   * Take a string and construct a {@link String} literal that can then be unambiguously
   * decoded back to the passed in {@link String}. Writing the value this way will ensure it
   * can be unambiguously read back.
   * <p>
   * This is a complimentary method to {@link #stringToList(String)}
   *
   * @param string
   * @return string quoted suitable for use with the properties parser.
   */
  public static String quoteAndEscape(String string) {
    // Always emits double quotes. Single quotes are escaped too, which still decodes back to the
    // same text.
    return '"' + escape(string) + '"';
  }

  /**
   * Take a string and escape parts of it that are unsuitable for serialisation,
   * such as quotes and backslashes.
   *
   * @param string to encode.
   * @return the encoded string.
   */
  public static String escape(String string) {
    // Returns the same instance when nothing needs escaping, allocating a builder only on the
    // first quote or backslash.
    int i = 0;
    while (i < string.length()) {
      char ci = string.charAt(i);
      if (isQuote(ci) || ci == '\\') {
        // This needs to be encoded
        StringBuilder sb = new StringBuilder(string.length() + 10);
        // Copies the prefix already scanned unchanged, then escapes from the first special
        // character onward.
        sb.append(string, 0, i);
        for (; i < string.length(); i++) {
          char cj = string.charAt(i);
          switch (cj) {
            case '"':
              sb.append ("\\\"");
              break;
            case '\'':
              sb.append ("\\'");
              break;
            case '\\':
              sb.append ("\\\\");
              break;
            default:
              sb.append(cj);
              break;
          }
        }
        return sb.toString();
      }
      i++;
    }
    // no encoding
    return string;
  }

  /**
   * Take a string representing a literal quoted string and produce an unescaped string.
   *
   * @param text escaped string to unescape.
   * @return the unescaped string.
   */
  public static String unquoteAndUnescape(String text) throws IllegalArgumentException {
    return unescape(unquote(text));
  }

  /**
   * Take a string representing a literal quoted string and produce an unquoted string.
   *
   * @param text escaped string to unquote.
   * @return the unquoted (but escaped) string.
   * @throws IllegalArgumentException for invalid quoting
   */
  public static String unquote(String text) throws IllegalArgumentException {
    // Both ends must be the same quote character, so `'a"` and a lone `"` are rejected. Inner text
    // is not checked, so "a"b" yields a"b.
    if (text.length() >= 2 && isQuote(text.charAt(0)) && text.charAt(text.length() - 1) == text.charAt(0)) {
      return text.substring(1, text.length() - 1);
    }
    throw new IllegalArgumentException("Invalid input: " + text);
  }

  /**
   * @return {@code true} if {@code c} is an acceptable quote.
   */
  public static boolean isQuote(char c) {
    return c == '\'' || c == '"';
  }

  /**
   * Take a string and remove the escaping characters.
   * <P>
   * This removes all escapes, and preserves the literal charcter after the escape.
   * </P>
   *
   * @param s string to unescape
   * @return the unescaped string.
   * @throws IllegalArgumentException for invalid escaping.
   */
  public static String unescape(String s) {
    // least overhead optimisation
    if (s.indexOf('\\') < 0) {
      return s;
    }
    StringBuilder sb = new StringBuilder(s.length());
    boolean escaped = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A backslash keeps whatever follows it literally. `\\` becomes one backslash and `\n`
      // becomes n.
      if (!escaped && c == '\\') {
        escaped = true;
      }
      else {
        sb.append(c);
        escaped = false;
      }
    }
    // A trailing lone backslash has nothing to escape, so the input is rejected.
    if (escaped) {
      throw new IllegalArgumentException("Invalid input: " + s);
    }
    return sb.toString();
  }

  /**
   * Convert a {@link Map} of properties into a property parsable string.
   *
   * @param map map to convert.
   * @return stringified form of map, with quoted keys and values.
   */
  public static String mapToString(Map<String, String> map) {
    StringBuilder sb = new StringBuilder();
    sb.append('{');
    boolean separator = false;
    // Unlike setToString, entries follow the map's iteration order. For example,
    // {"a":"1","b":"2"}.
    for (Map.Entry<String, String> entry : map.entrySet()) {
      if (separator) {
        sb.append(',');
      }
      else {
        separator = true;
      }
      sb.append(quoteAndEscape(entry.getKey())).
         append(':').
         append(quoteAndEscape(entry.getValue()));
    }
    sb.append('}');

    return sb.toString();
  }

  /**
   * @return {@code true} if the property is a fixed session property, that is it starts with {@code '$'}.
   */
  public static boolean isFixedSessionProperty(String key) {
    // An empty key is never a fixed session property.
    return !key.isEmpty() && key.charAt(0) == '$';
  }
}
