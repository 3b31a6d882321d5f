package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Utility methods for server types.
 */
@Immutable
public final class ServerPropertyUtils {

  private static final Logger LOG = I18nLogger.getLogger(ServerPropertyUtils.class);

  /**
   * The names of all fixed session properties supported.
   */
  public static final ImmutableSortedSet<String> FIXED_SESSION_PROPERTIES = ImmutableSortedSet.of(
      "$GatewayType",
      "$GatewayId",
      "$ClientIP",
      "$ClientType",
      "$Connector",
      "$Country",
      "$Language",
      "$Latitude",
      "$Longitude",
      "$MQTTClientId",
      "$Principal",
      "$Roles",
      "$ServerName",
      "$SessionId",
      "$StartTime",
      "$Transport",
      "$Environment",
      "$ExpiryTime");

  /**
   * The names of fixed session properties that are optional.
   */
  private static final ImmutableSortedSet<String> OPTIONAL_FIXED_SESSION_PROPERTIES = ImmutableSortedSet.of(
      "$GatewayType",
      "$GatewayId",
      "$MQTTClientId",
      "$ExpiryTime");

  /**
   * The names of all mandatory fixed session properties supported.
   */
  public static final ImmutableSortedSet<String>
      MANDATORY_FIXED_SESSION_PROPERTIES = FIXED_SESSION_PROPERTIES.without(OPTIONAL_FIXED_SESSION_PROPERTIES::contains);

  /**
   * The names of the fixed session properties that client users are allowed to set themselves.
   */
  private static final ImmutableSortedSet<String> SETTABLE_FIXED_SESSION_PROPERTIES = ImmutableSortedSet
      .of("$Country",
          "$Language",
          "$Latitude",
          "$Longitude");

  /**
   * The names of the fixed session properties that authenticators are allowed to set themselves.
   */
  private static final Set<String> AUTHENTICATOR_SETTABLE_FIXED_SESSION_PROPERTIES = SETTABLE_FIXED_SESSION_PROPERTIES
      .with("$Principal")
      .with("$Roles")
      .with("$ExpiryTime");

  /**
   * The names of the fixed session properties that clients are allowed to set themselves.
   */
  public static final Set<String> CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES = ImmutableSortedSet.of(
      "$GatewayType",
      "$GatewayId",
      "$Environment");

  /**
   * The characters that are not valid in session properties.
   */
  private static final char[] DISALLOWED_SESSION_PROPERTY_CHARS = " \t\r\n\"',()".toCharArray();

  /**
   *  The value used for unknown coordinates
   */
  public static final String UNKNOWN_COORDINATE = Float.toString(Float.NaN);

  private ServerPropertyUtils() {
    // Only static methods
  }

  /**
   * Determines if the specified session property is one that will be set by
   * authenticators. Includes all user defined properties, and the settable
   * fixed session properties.
   *
   * @param key The key of the session property
   * @return Whether the specified session property can be set by authenticators
   */
  public static boolean isAuthenticatorSettableSessionProperty(String key) {
    // Invalid keys are always rejected and keys that are not fixed are always accepted. Of the
    // fixed keys, only $Country, $Language, $Latitude, $Longitude, $Principal, $Roles and
    // $ExpiryTime pass.
    return isValidSessionProperty(key) &&
           (!PropertyUtils.isFixedSessionProperty(key) ||
           AUTHENTICATOR_SETTABLE_FIXED_SESSION_PROPERTIES.contains(key));
  }

  /**
   * Determines if the specified session property is one that can be set
   * by a connected client. Includes all user defined properties, and the
   * settable fixed session properties.
   *
   * @param key The key of the session property
   * @return Whether the specified session property can be set by a client
   */
  public static boolean isSettableSessionProperty(String key) {
    // Same rule as for authenticators, but fixed keys are limited to $Country, $Language,
    // $Latitude and $Longitude. CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES is not consulted here.
    return isValidSessionProperty(key) &&
           (!PropertyUtils.isFixedSessionProperty(key) ||
           SETTABLE_FIXED_SESSION_PROPERTIES.contains(key));
  }

  /**
   * Update a map of session properties, with a set of overriding properties.
   *
   * @param properties A map of properties, which are updated.
   * @param overidingProperties A map of overriding properties to use in
   *        updating {@code properties}
   */
  public static void updateSessionProperties(Map<String, String> properties,
                                             Map<String, String> overidingProperties) {
    updateSessionProperties(properties, overidingProperties, k -> true);
  }

  /**
   * Update a map of session properties, with a set of overriding properties,
   * for which the supplied predicate is true.
   *
   * @param properties A map of properties, which are updated.
   * @param overidingProperties A map of overriding properties to use in
   *        updating {@code properties}
   * @param acceptableKey A predicate that is applied to the key of each overriding property.
   *        This predicate returns true if the property value should be set.
   */
  public static void updateSessionProperties(Map<String, String> properties,
                                             Map<String, String> overidingProperties,
                                             Predicate<String> acceptableKey) {
    // Keys absent from overidingProperties, or rejected by the predicate, keep their current
    // value. Nothing is ever removed from properties.
    overidingProperties.forEach((k, v) -> {
      if (acceptableKey.test(k)) {
        updateSessionProperty(k, v, properties);
      }
    });
  }

  /**
   * Set a particular property.
   *
   * @param k The key to set.
   * @param v The value to set.
   * @param map The map to set the property in.
   */
  private static void updateSessionProperty(String k, String v, Map<String,String> map) {
    // Values are normalised per key before they are stored, so a stored value may differ from the
    // one supplied.
    switch (k) {
    case "$Country":
      // Two-character ISO country codes were all uppercase
      map.put(k, v.toUpperCase());
      break;
    case "$Language":
      // Two-character ISO Lanugage codes were all lowercase
      map.put(k, v.toLowerCase());
      break;
    // For example, "51.50" is stored as "51.5" and "north" as "NaN".
    case "$Latitude":
    case "$Longitude":
      // Normalise the coordinate as a float; unparsable values become unknown.
      map.put(k, parseFloatProperty(v));
      break;
    case "$Roles":
      try {
        // $Roles are held as a quoted string - we just tidy that up.
        map.put(k, PropertyUtils.setToString(PropertyUtils.stringToSet(v)));
      } catch (IllegalArgumentException ex) {
        // An unparsable $Roles value is dropped, so any existing $Roles entry in the map stays as
        // it was.
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to parse $Roles property {} : {}", v, ex.getMessage());
        }
      }

      break;
    default:
      map.put(k, v);
      break;
    }
  }

  /**
   * Parses a float defensively.
   *
   * @param value the string to parse.
   * @return a string representing a parsable float.
   */
  private static String parseFloatProperty(String value) {
    try {
      // Float.parseFloat trims surrounding whitespace and also accepts "NaN" and "Infinity".
      return Float.toString(Float.parseFloat(value));
    } catch (NumberFormatException ex) {
      return UNKNOWN_COORDINATE;
    }
  }

  /**
   * Determines the difference between two sets of properties.  The purpose of this method is
   * to calculate the differences between two maps, taking into account the fact that some
   * map entries cannot be unset.
   * <p>
   * The returned map will contain
   * <ul>
   * <li>entries in {@code proposedProperties} that don't occur in {@code currentProperties},
   * where the map entry in {@code differences} is {@code null}</li>
   * <li>entries in {@code currentProperties} that aren't matched in {@code proposedProperties},
   * where the map entry in {@code differences} has a matching key and the original value</li>
   * <li>entries in {@code currentProperties} that are overridden in {@code proposedProperties},
   * where the map entry in {@code differences} has a matching key and the original value</li>
   * </ul>
   *
   * @param currentProperties The current properties
   * @param proposedProperties The proposed new properties
   * @return A Map of the differences as described above.
   */
  public static Map<String, String> diffSessionProperties(Map<String, String> currentProperties,
      Map<String, String> proposedProperties) {
    // For example, current {a=1, b=2} and proposed {a=3, c=4} give {c=null, a=1, b=2}. A fixed key
    // absent from proposed is left out because it cannot be unset, and a key with an equal value
    // in both maps is left out too.
    final Map<String, String> differences = new HashMap<>();

    proposedProperties.forEach((k, v) -> {
      if (!currentProperties.containsKey(k)) {
        differences.put(k, null);
      }
    });

    currentProperties.forEach((k, v) -> {
      final String proposedValue = proposedProperties.get(k);
      // Values in currentProperties must be non-null, as equals is called on each of them.
      if (!v.equals(proposedValue) && (
          proposedValue != null || !PropertyUtils.isFixedSessionProperty(k)
          )) {
        differences.put(k, v);
      }
    });

    return differences;
  }

  /**
   * Filter a map of session properties to include only user-defined properties.
   * @param properties The set of properties
   * @return A map of the same properties, excluding any fixed properties.
   */
  public static Map<String, String> filterUserDefinedSessionProperties(Map<String, String> properties) {
    // Collectors.toMap rejects null values, so every value must be non-null. Fixed keys are judged
    // by PropertyUtils, not by FIXED_SESSION_PROPERTIES.
    return properties.entrySet().stream()
        .filter(e -> !PropertyUtils.isFixedSessionProperty(e.getKey()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Convert a {@link String} representing a list
   * {@code "'key1','value1','key2','value2'"} into a {@link Map}.
   *
   * @param string The string to parse
   * @return The generated map
   */
  public static Map<String, String> stringToMap(String string) {
    final List<String> list = PropertyUtils.stringToList(string);
    final Map<String, String> map = new HashMap<>();
    // The list must alternate key and value. An odd count makes list.get(i + 1) throw
    // IndexOutOfBoundsException, and a repeated key keeps its last value.
    for (int i = 0; i < list.size(); i += 2) {
      map.put(list.get(i), list.get(i + 1));
    }
    return map;
  }

  /**
   * Tests if the specified key is valid for session properties.
   * <p>
   * Checks it is non-empty, does not contain disallowed characters, and the
   * standalone key "$" isn't used.
   *
   * @param key The key to test
   * @return Whether the key is valid for session property usage
   */
  public static boolean isValidSessionProperty(String key) {
    final int length = key.length();
    // For example, "" and "$" are invalid, "$x" is valid, and any key containing a space, tab, CR,
    // LF, either quote, a comma or a parenthesis is invalid.
    return length > 0 && (key.charAt(0) != '$' || length > 1) && !containsAny(key, DISALLOWED_SESSION_PROPERTY_CHARS);
  }

  /**
   * Tests if the specified key is a valid fixed session property
   * <p>
   * Checks it is one of the supported fixed session property names.
   *
   * @param key The key to test
   * @return Whether the key is valid for fixed session property usage
   */
  public static boolean isValidFixedSessionProperty(String key) {
    // Matches against FIXED_SESSION_PROPERTIES, which holds the optional names such as $ExpiryTime
    // as well as the mandatory ones.
    return FIXED_SESSION_PROPERTIES.contains(key);
  }


  /**
   * Encode an authenticated principal into a string representation containing
   * the username and (sorted) assigned roles. Each value is quoted and escaped,
   * and the values are separated by commas.
   *
   * @param authenticatedPrincipal The authenticated principal to encode
   * @return The encoded authenticated principal
   */
  public static String encodeCreator(AuthenticatedPrincipal authenticatedPrincipal) {
    // Roles are sorted so that equal principals always encode to the same string, whatever the
    // set's iteration order. The principal always comes first, which decodeCreator relies on.
    return Stream.concat(
            Stream.of(PropertyUtils.quoteAndEscape(authenticatedPrincipal.getPrincipal())),
            authenticatedPrincipal.getAssignedRoles().stream()
              .sorted()
              .map(PropertyUtils::quoteAndEscape))
        .collect(Collectors.joining(","));
  }

  /**
   * Decode an encoded authenticated principal into an
   * {@link AuthenticatedPrincipal}.
   *
   * @param propertyValue The encoded authenticated principal
   * @return The decoded authenticated principal
   */
  public static AuthenticatedPrincipal decodeCreator(String propertyValue) {
    // Copied into an ArrayList so that remove(0) works whatever list type stringToList returns. An
    // empty list makes remove(0) throw IndexOutOfBoundsException, and repeated roles collapse into
    // one in the set.
    final List<String> list = new ArrayList<>(PropertyUtils.stringToList(propertyValue));
    final String principal = list.remove(0);
    return new AuthenticatedPrincipalImpl(principal, new HashSet<>(list));
  }

  /**
   * Scans s once per disallowed character, and returns false for an empty array.
   */
  private static boolean containsAny(String s, char[] characters) {
    for (char c : characters) {
      if (s.indexOf(c) > -1) {
        return true;
      }
    }

    return false;
  }

}
