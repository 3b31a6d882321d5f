package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.types.ByteEncodedEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Properties for a topic.
 * <p>
 * Only {@link Key keys} that are defined are retrieved.
 *
 */
@Immutable
public final class TopicProperties {

    /**
     * No properties.
     */
    public static final TopicProperties NONE = new Builder().build();

    /**
     * Property keys.
     */
    public enum Key implements ByteEncodedEnum {
        /**
         * Aliasing property.
         */
        ALIASING (0x01),
        /**
         * Attachment class property.
         */
        ATTACHMENT_CLASS (0x02),
        /**
         * Data initializer class property.
         */
        DATA_INITIALISER_CLASS (0x03),
        /**
         * Delta ack required property.
         */
        DELTA_ACK_REQUIRED (0x04),
        /**
         * Delta encoding property.
         */
        DELTA_ENCODING (0x05),
        /**
         * Delta fragment life cycle property.
         */
        DELTA_FRAGMENT_LIFECYCLE (0x06),
        /**
         * Delta fragment size property.
         */
        DELTA_FRAGMENT_SIZE (0x07),
        /**
         * Delta message capacity property.
         */
        DELTA_MESSAGE_CAPACITY (0x08),
        /**
         * Fetch handler class property.
         */
        FETCH_HANDLER_CLASS (0x09),
        /**
         * Load ack required property.
         */
        LOAD_ACK_REQUIRED (0x0A),
        /**
         * Load encoding property.
         */
        LOAD_ENCODING (0x0B),
        /**
         * Load fragment life cycle property.
         */
        LOAD_FRAGMENT_LIFECYCLE (0x0C),
        /**
         * Load fragment size property.
         */
        LOAD_FRAGMENT_SIZE (0x0D),
        /**
         * Load header property.
         */
        LOAD_HEADERS (0x0E),
        /**
         * Load message capacity property.
         */
        LOAD_MESSAGE_CAPACITY (0x0F),
        /**
         * Lock timeout property.
         */
        LOCK_TIMEOUT (0x10),
        /**
         * Lockable property.
         */
        LOCKABLE (0x11),
        /**
         * Subscription handler class property.
         */
        SUBSCRIPTION_HANDLER_CLASS (0x12);

        private final byte theCode;
        /**
         * Maps each constant's exact name to the constant. Lookup is case-sensitive, so "aliasing"
         * does not match ALIASING.
         */
        private static final Map<String, Key> STRING_TO_KEY;
        static {
            // An enum's static initializer runs after all constants are constructed, so values()
            // is complete here.
            STRING_TO_KEY = new HashMap<String, Key>();
            for (Key key : values()) {
                STRING_TO_KEY.put(key.name(), key);
            }
        }
        /**
         * Constructor.
         *
         * @param code property code
         */
        Key(int code) {
            // Every code from 0x01 to 0x12 fits in a byte unchanged.
            this.theCode = (byte) code;
        }

        /**
         * Retrieve the topic property key that matches the name.
         *
         * @param key name
         *
         * @return matching key. <code>null</code> if no match.
         */
        public static Key fromString(String key) {
            // Returns null both for an unknown name and for a null name, because HashMap accepts a
            // null key.
            return STRING_TO_KEY.get(key);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte getCode() {
            return theCode;
        }
    }

    private final Map<Key, String> thePropertyMap;

    private TopicProperties(Builder builder) {
        this.thePropertyMap = Collections
            .unmodifiableMap(new HashMap<Key, String>(builder.getProperties()));
    }

    /**
     * Size of the properties bag.
     *
     * @return the number of values in the collection of properties.
     */
    public int size() {
        return thePropertyMap.size();
    }

    /**
     * Convert properties to an immutable String map of populated properties.
     *
     * @return an immutable String map with only the properties that were populated.
     */
    public Map<String, String> asImmutableStringMap() {
        // A new map is built on each call, with keys converted by name. For example, {ALIASING=x}
        // becomes {"ALIASING"="x"}.
        final Map<String, String> map = new HashMap<String, String>();

        for (Map.Entry<Key, String> entry : thePropertyMap.entrySet()) {
            map.put(entry.getKey().name(), entry.getValue());
        }

        return Collections.unmodifiableMap(map);
    }

    /**
     * Get the property map.
     * <p>
     * The map is immutable.
     *
     * @return the property map
     */
    public Map<Key, String> getPropertyMap() {
        return thePropertyMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Exact class match. Equality then depends only on the map contents, so the insertion
        // order of properties does not matter.
        if (getClass().equals(obj.getClass())) {
            TopicProperties other = (TopicProperties) obj;
            return thePropertyMap.equals(other.thePropertyMap);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return thePropertyMap.hashCode();
    }

    @Override
    public String toString() {
        return thePropertyMap.toString();
    }

    /**
     * Builder.
     */
    public static class Builder {

        private final Map<Key, String> theProperties;

        /**
         * Constructor.
         */
        public Builder() {
            this.theProperties = new HashMap<Key, String>();
        }

        /**
         * Constructor.
         *
         * @param properties to be converted.
         */
        public Builder(Map<String, String> properties) {
            // Entries are applied in the source map's iteration order. The first unknown name
            // stops construction with UnsupportedOperationException, and a null map leaves the
            // builder empty.
            this();
            if (properties != null) {
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    setProperty(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * Register a property. Set to <code>null</code> to unset a property.
         * <p>
         * Keys are those that are defined.
         *
         * @param key the properties key
         * @param value the properties value
         * @return this
         * @throws IllegalArgumentException when the supplied key is invalid.
         * @throws UnsupportedOperationException when the supplied key is
         *         not supported.
         */
        public Builder setProperty(String key, String value)
            throws IllegalArgumentException, UnsupportedOperationException {
            // A null name is rejected here rather than being passed to lookup, where it would be
            // reported as unsupported.
            if (key == null) {
                throw new IllegalArgumentException("Null key");
            }

            Key theKey = Key.fromString(key);
            if (theKey != null) {
                setProperty(theKey, value);
            } else {
                throw new UnsupportedOperationException(
                    "Key '" + key + " not supported");
            }

            return this;
        }

        /**
         * Register a property. Set to <code>null</code> to unset a property.
         *
         * @param key the properties key (non-<code>null</code>)
         * @param value the properties value
         * @return this
         * @throws IllegalArgumentException when the supplied key is invalid.
         */
        public Builder setProperty(Key key, String value)
            throws IllegalArgumentException {
            // A null value removes the key, so no key is ever mapped to null and size counts only
            // keys with values.
            if (value == null) {
                theProperties.remove(key);
            } else {
                theProperties.put(key, value);
            }

            return this;
        }

        /**
         * Returns properties.
         * <p>
         * The returned map is mutable.
         *
         * @return the properties
         */
        Map<Key, String> getProperties() {
            return theProperties;
        }

        /**
         * Build a properties object.
         *
         * @return a built properties object.
         */
        public TopicProperties build() {
            return new TopicProperties(this);
        }
    }
}
