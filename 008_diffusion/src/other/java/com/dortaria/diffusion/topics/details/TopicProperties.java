package com.dortaria.diffusion.topics.details;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An immutable implementation of {@code TopicProperties}.
 */
@Immutable
public final class TopicProperties {

    /**
     * Enumeration of the property keys supported for topics.
     */
    public enum Key {
        /**
         * A Boolean value to specify whether only values are published to subscribers.
         */
        PUBLISH_VALUES_ONLY,

        /**
         * A Boolean value to specify whether incoming values are validated.
         */
        VALIDATE_VALUES,

        /**
         * Valid only for Time Series topics, a string value to specify the type of the time series event values.
         */
        TIME_SERIES_EVENT_VALUE_TYPE,

        /**
         * Valid only for Time Series topics, a string value to specify the range of time series events that are
         * retained.
         */
        TIME_SERIES_RETAINED_RANGE,

        /**
         * Valid only for Time Series topics, a string value to specify the range of time series events that are sent
         * to new subscribers.
         */
        TIME_SERIES_SUBSCRIPTION_RANGE,

        /**
         * The topic schema.
         */
        SCHEMA,

        /**
         * A Boolean value to specify whether the latest value of the topic is not retained.
         */
        DONT_RETAIN_VALUE,

        /**
         * A Boolean value to specify whether the topic is persisted.
         */
        PERSISTENT,

        /**
         * A string value that controls if and how the topic is removed.
         */
        REMOVAL,

        /**
         * Internal property identifying the creator of the topic.
         */
        _CREATOR,

        /**
         * Defines the conflation policy of the topic.
         */
        CONFLATION,

        /**
         * Identifier for the owner of the topic.
         */
        OWNER
    }

    /**
     * The instance of {@code TopicProperties} with no properties.
     */
    public static final TopicProperties NONE = new TopicProperties(Collections.emptyMap());

    /**
     * These names are accepted as topic property keys but have no Key constant. Skipping them
     * stops Key.valueOf from throwing in createFrom.
     */
    private static final Set<String> FILTERED_KEYS;

    static {
        FILTERED_KEYS = new HashSet<>();
        FILTERED_KEYS.add("TIDY_ON_UNSUBSCRIBE");
        FILTERED_KEYS.add("_VIEW");
        FILTERED_KEYS.add("_ALERT");
    }

    /**
     * Stores properties.
     */
    private final Map<Key, String> thePropertyMap;

    /**
     * Construct properties from a map.
     *
     * @param properties the topic properties.
     */
    public TopicProperties(Map<Key, String> properties) {
        // The map is stored without copying. A caller that changes it afterwards changes this
        // instance, its hash code and its equality.
        thePropertyMap = properties;
    }

    /**
     * Create a {@link TopicProperties} from a String property map.
     * <p>
     * Keys in the filtered set are skipped.
     *
     * @param properties the initial properties as key value pairs
     * @return A new instance of {@link TopicProperties}
     */
    public static TopicProperties createFrom(Map<String, String> properties) {
        Map<Key, String> propertyMap = new HashMap<>();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            if (!FILTERED_KEYS.contains(key)) {
                // Any other name that is not a Key constant makes Key.valueOf throw
                // IllegalArgumentException, and a null key throws NullPointerException.
                propertyMap.put(Key.valueOf(key), entry.getValue());
            }
        }
        return new TopicProperties(propertyMap);
    }

    /**
     * Returns this topic properties as a map from String to String.
     *
     * @return Map from string keys to values.
     */
    public Map<String, String> asStringMap() {
        // This returns a fresh map, so changes to it never reach this instance.
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<Key, String> entry : thePropertyMap.entrySet()) {
            map.put(entry.getKey().name(), entry.getValue());
        }
        return map;
    }

    /**
     * Get the property map.
     *
     * @return the map of {@link Key} entries.
     */
    public Map<Key, String> getPropertyMap() {
        // This returns the stored map itself, not a copy. For NONE that map rejects modification.
        return thePropertyMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The class is final, so comparing classes matches an instanceof test here.
        if (this.getClass().equals(obj.getClass())) {
            TopicProperties other = (TopicProperties) obj;
            return this.thePropertyMap.equals(other.thePropertyMap);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Derived from the map alone, matching equals.
        return this.thePropertyMap.hashCode();
    }

    @Override
    public String toString() {
        return thePropertyMap.toString();
    }
}
