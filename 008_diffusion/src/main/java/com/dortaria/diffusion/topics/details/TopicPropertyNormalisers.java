package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Topic property value normalisers.
 * <p>
 * For each topic type, a normaliser maps a (key, value) pair to a canonical value. If the key is not valid for the
 * topic type, or the value is the default value for the key, {@code null} is returned. Otherwise the value reduced to
 * a canonical representation is returned.
 */
public final class TopicPropertyNormalisers {

    /**
     * These are the keys checkKey accepts. Every per-type table is built from this set minus that
     * type's exclusions, so a key missing here is never kept for any type.
     */
    private static final ImmutableSet<String> SUPPORTED_KEYS =
        ImmutableSet.of( // @formatter:off
            "COMPRESSION",
            "CONFLATION",
            "_CREATOR",
            "DONT_RETAIN_VALUE",
            "OWNER",
            "PERSISTENT",
            "PRIORITY",
            "PUBLISH_VALUES_ONLY",
            "REMOVAL",
            "SCHEMA",
            "TIDY_ON_UNSUBSCRIBE",
            "TIME_SERIES_EVENT_VALUE_TYPE",
            "TIME_SERIES_SUBSCRIPTION_RANGE",
            "TIME_SERIES_RETAINED_RANGE",
            "VALIDATE_VALUES",
            "_VIEW",
            "_ALERT"
        );

    /**
     * The singleton instance of the normalisers.
     */
    public static final TopicPropertyNormalisers NORMALISERS = new TopicPropertyNormalisers();

    /**
     * There must be one entry per TopicType. A type without an entry gets a null normaliser, and
     * normaliseProperties then throws NullPointerException.
     */
    private final EnumMap<TopicType, Normaliser> normalisers = new EnumMap<>(TopicType.class);

    private TopicPropertyNormalisers() {
        final Map<String, ValueNormaliser> standardNormalisers = new HashMap<>();

        // Default values normalise to null so they are not stored. With default "low", "LOW" gives
        // null and "High" gives "high".
        standardNormalisers.put("COMPRESSION", normaliseLowerCaseWithDefault("low"));
        standardNormalisers.put("CONFLATION", normaliseLowerCaseWithDefault("conflate"));
        standardNormalisers.put("DONT_RETAIN_VALUE", TopicPropertyNormalisers::normaliseBooleanDefaultFalse);
        standardNormalisers.put("PERSISTENT", TopicPropertyNormalisers::normaliseBooleanDefaultTrue);
        standardNormalisers.put("PUBLISH_VALUES_ONLY", TopicPropertyNormalisers::normaliseBooleanDefaultFalse);
        standardNormalisers.put("TIDY_ON_UNSUBSCRIBE", TopicPropertyNormalisers::normaliseBooleanDefaultFalse);
        // These have no default, so they are only lower-cased and never dropped.
        standardNormalisers.put("TIME_SERIES_EVENT_VALUE_TYPE", String::toLowerCase);
        standardNormalisers.put("TIME_SERIES_RETAINED_RANGE", String::toLowerCase);
        standardNormalisers.put("TIME_SERIES_SUBSCRIPTION_RANGE", String::toLowerCase);
        standardNormalisers.put("VALIDATE_VALUES", TopicPropertyNormalisers::normaliseBooleanDefaultFalse);

        // String, Binary, JSON
        final Normaliser stringBinaryJson = toNormaliser(
            valueNormalisersWithout(
                standardNormalisers,
                "SCHEMA",
                "TIME_SERIES_EVENT_VALUE_TYPE",
                "TIME_SERIES_RETAINED_RANGE",
                "TIME_SERIES_SUBSCRIPTION_RANGE"));

        normalisers.put(TopicType.STRING, stringBinaryJson);
        normalisers.put(TopicType.JSON, stringBinaryJson);
        normalisers.put(TopicType.BINARY, stringBinaryJson);

        // Double, Int64
        final Normaliser numbers = toNormaliser(
            valueNormalisersWithout(
                standardNormalisers,
                "COMPRESSION",
                "PUBLISH_VALUES_ONLY",
                "SCHEMA",
                "TIME_SERIES_EVENT_VALUE_TYPE",
                "TIME_SERIES_RETAINED_RANGE",
                "TIME_SERIES_SUBSCRIPTION_RANGE"));
        normalisers.put(TopicType.DOUBLE, numbers);
        normalisers.put(TopicType.INT64, numbers);

        // RecordV2
        normalisers.put(
            TopicType.RECORD_V2,
            toNormaliser(
                valueNormalisersWithout(
                    standardNormalisers,
                    "TIME_SERIES_EVENT_VALUE_TYPE",
                    "TIME_SERIES_RETAINED_RANGE",
                    "TIME_SERIES_SUBSCRIPTION_RANGE")));

        // Time Series
        final Map<String, ValueNormaliser> timeSeries = valueNormalisersWithout(
            standardNormalisers,
            "CONFLATION",
            "DONT_RETAIN_VALUE",
            "SCHEMA");

        timeSeries.put("CONFLATION", normaliseLowerCaseWithDefault("off"));
        normalisers.put(TopicType.TIME_SERIES, toNormaliser(timeSeries));

        // If we ever know nothing about the topic we return an "all normalise to null" normaliser.
        // The classic types (stateless, paged, routing...) take none of these properties either.
        for (TopicType type : TopicType.values()) {
            normalisers.putIfAbsent(type, (k, v) -> null);
        }

        // The check only runs with assertions enabled.
        assert normalisers.size() == TopicType.values().length;
    }

    private static Normaliser toNormaliser(final Map<String, ValueNormaliser> valueNormaliser) {
        // A key absent from the table is not valid for the type. It yields null, the same as a
        // default value, so callers drop it.
        return (k, v) -> {
            final ValueNormaliser vn = valueNormaliser.get(k);
            return vn != null ? vn.apply(v) : null;
        };
    }

    private static Map<String, ValueNormaliser> valueNormalisersWithout(
        final Map<String, ValueNormaliser> standardNormalisers,
        final String...without) {
        final Map<String, ValueNormaliser> result = new HashMap<>();
        // Only supported keys go into a table. A standard normaliser whose key is not in
        // SUPPORTED_KEYS is never used.
        for (final String k: SUPPORTED_KEYS.without(ImmutableSet.of(without)::contains)) {
            final ValueNormaliser n = standardNormalisers.get(k);
            // Keys without a specific normaliser keep their value unchanged
            result.put(k, n != null ? n : x -> x);
        }
        return result;
    }

    private static String normaliseBooleanDefaultTrue(final String value) {
        // Only "true" in any case counts as true, so "TRUE" gives null while "yes", "" and null
        // give "false".
        return Boolean.parseBoolean(value) ? null : "false";
    }

    private static String normaliseBooleanDefaultFalse(final String value) {
        // "True" gives "true", while "no", "" and null give null.
        return !Boolean.parseBoolean(value) ? null : "true";
    }

    private static ValueNormaliser normaliseLowerCaseWithDefault(final String defaultValue) {
        // A null value fails equalsIgnoreCase and then throws NullPointerException from
        // toLowerCase, so callers must pass non-null values.
        return v -> defaultValue.equalsIgnoreCase(v) ? null : v.toLowerCase();
    }

    /**
     * @param key the key to check
     * @return the key if valid
     * @throws NullPointerException     if the key is {@code null}
     * @throws IllegalArgumentException if the key is invalid
     */
    static String checkKey(final String key) {
        // A null key throws NullPointerException with this message. Any non-null key outside
        // SUPPORTED_KEYS throws IllegalArgumentException.
        if (!SUPPORTED_KEYS.contains(Objects.requireNonNull(key, "property key is null"))) {
            throw new IllegalArgumentException("invalid key '" + key + "'");
        }
        return key;
    }

    /**
     * @param type the topic type
     * @return a {@link Normaliser} for doing topic property value normalisations.
     */
    public Normaliser normaliserFor(final TopicType type) {
        return normalisers.get(type);
    }

    /**
     * Return a new normalised copy of the properties.
     *
     * @param type the topic type
     * @param properties the map of properties to normalise
     * @return a new copy of the given properties with normalised values
     */
    public Map<String, String> normaliseProperties(final TopicType type, final Map<String, String> properties) {
        // Empty input returns the shared immutable empty map without consulting the normaliser.
        // Any other input gets a new mutable HashMap.
        if (properties.isEmpty()) {
            return Collections.emptyMap();
        }
        final Normaliser normaliser = normaliserFor(type);
        final Map<String, String> newProperties = new HashMap<>(properties.size());
        for (final Map.Entry<String, String> e : properties.entrySet()) {
            final String key = e.getKey();
            final String newValue = normaliser.normaliseValue(key, e.getValue());
            // Null marks a default value or a key not valid for the type, so the entry is dropped.
            if (newValue != null) {
                newProperties.put(key, newValue);
            }
        }
        return newProperties;
    }

    /**
     * Value Normaliser interface.
     * <p>
     * If the given value is the default value, return null. Otherwise return the given value or a canonical
     * representation of it.
     */
    private interface ValueNormaliser extends Function<String, String> {
    }

    /**
     * Topic property normaliser interface.
     * <p>
     * If the key does not apply to the topic type, or the given value is the default value, return null. Otherwise
     * return the given value or a canonical representation of it.
     */
    @FunctionalInterface
    public interface Normaliser {

        /**
         * Get the canonical representation of a topic property value.
         * <p>
         * Return null if the value is the default value.
         *
         * @param key   the property key
         * @param value the value to normalise
         * @return the normalised value, or null
         */
        String normaliseValue(String key, String value);
    }
}
