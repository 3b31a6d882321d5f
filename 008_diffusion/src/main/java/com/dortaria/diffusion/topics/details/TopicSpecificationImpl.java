package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * This class is the root implementation object for the {@link TopicSpecification}.
 */
@Immutable
public class TopicSpecificationImpl implements TopicSpecification {

    /**
     * Internal property for the creator.
     */
    public static final String CREATOR = "_CREATOR";

    /**
     * Internal property for associated view names.
     */
    public static final String VIEW = "_VIEW";

    /**
     * Internal property for associated alert name.
     */
    public static final String ALERT = "_ALERT";

    private final TopicType theType;

    private final Map<String, String> theProperties;

    /**
     * Create a new topic specification with the given type and properties.
     *
     * @param type       the topic type
     * @param properties the properties associated with the topic
     */
    public TopicSpecificationImpl(final TopicType type, final Map<String, String> properties) {
        // Keys are not checked here. An unsupported key, or one not valid for the type, normalises
        // to null and is silently dropped.
        this(
            unmodifiableProperties(
                TopicPropertyNormalisers.NORMALISERS.normaliseProperties(type, properties)),
            type);
    }

    /**
     * Create a new topic specification with the given type which has no properties.
     *
     * @param type the topic type
     */
    public TopicSpecificationImpl(TopicType type) {
        // An empty map needs no normalisation.
        this(Collections.emptyMap(), type);
    }

    /**
     * Protected constructor with normalised properties.
     *
     * @param normalisedProperties an unmodifiable, normalised, properties map
     * @param type                 the topic type
     */
    protected TopicSpecificationImpl(final Map<String, String> normalisedProperties, final TopicType type) {
        // Stored as given. Callers must pass a map that is already normalised and unmodifiable,
        // because nothing is copied or checked.
        theProperties = normalisedProperties;
        theType = type;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.client.topics.details.TopicSpecification#getType()
     */
    @Override
    public final TopicType getType() {
        return theType;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.client.topics.details.TopicSpecification#getProperties()
     */
    @Override
    public final Map<String, String> getProperties() {
        return theProperties;
    }

    /**
     * Return a new topic specification with the given entry inserted or replaced.
     *
     * @param key   the property key to insert or replace
     * @param value the value associated with the key
     * @return a new topic specification with the given entry inserted or replaced.
     * @throws NullPointerException     if the key or value is null
     * @throws IllegalArgumentException if the key is invalid
     */
    @Override
    public final TopicSpecification withProperty(final String key, final String value) {

        // Arguments are evaluated left to right, so an invalid key is reported before a null
        // value.
        final String normalisedValue = TopicPropertyNormalisers.NORMALISERS.normaliserFor(theType)
            .normaliseValue(
                TopicPropertyNormalisers.checkKey(key),
                Objects.requireNonNull(value, "value is null"));
        // A default value, or a key not valid for this type, removes any existing entry. The
        // result then equals a specification that never set the key.
        if (normalisedValue == null) {
            // Default value
            return withoutProperties(key);
        }

        // theProperties is unmodifiable, so this copies it. The only new value is already
        // normalised, which allows the protected constructor.
        final Map<String, String> newProperties = new HashMap<>(theProperties);
        newProperties.put(key, normalisedValue);
        return new TopicSpecificationImpl(Collections.unmodifiableMap(newProperties), theType);
    }

    /**
     * Return a new topic specification with the given entries added to the entries in this topic specification.
     *
     * @param properties properties to use from new specification
     * @return new topic specification with the given entries added to the entries in this topic specification
     * @throws NullPointerException     if any element of the properties map is {@code null}
     * @throws IllegalArgumentException if any key of properties is invalid as per
     *                                  {@link TopicPropertyNormalisers#checkKey(String)}
     */
    @Override
    public final TopicSpecification withProperties(final Map<String, String> properties) {
        // Every entry is checked before anything is merged, so an invalid key or null value leaves
        // no partial result.
        for (final Map.Entry<String, String> entry : Objects.requireNonNull(properties, "properties is null")
            .entrySet()) {
            final String key = TopicPropertyNormalisers.checkKey(entry.getKey());
            Objects.requireNonNull(entry.getValue(), "value of property " + key + " is null");
        }

        // Merged values are normalised by the public constructor, which also drops defaults.
        // Putting VALIDATE_VALUES "false" therefore removes an existing "true".
        final Map<String, String> newProperties = new HashMap<>(theProperties);
        newProperties.putAll(properties);
        return new TopicSpecificationImpl(theType, newProperties);
    }

    /**
     * Return a new topic specification without the given properties.
     *
     * @param propertyNames the properties to be removed.
     * @return a new topic specification without the given properties, or this one if none of them are present.
     */
    @Override
    public final TopicSpecification withoutProperties(String... propertyNames) {
        Map<String, String> properties = theProperties;

        // This returns this when no named key is present, avoiding a copy. After the first match,
        // all named keys are removed at once.
        for (String p : propertyNames) {
            if (properties.containsKey(p)) {
                Map<String, String> newProperties = new HashMap<>(properties);

                for (final String propertyName : propertyNames) {
                    newProperties.remove(propertyName);
                }
                // Rebuilding through the public constructor re-normalises the map, and an empty
                // result becomes the shared empty map.
                return new TopicSpecificationImpl(theType, newProperties);
            }
        }
        return this;
    }

    /**
     * Return the hash code for this instance.
     *
     * @return the hash code.
     */
    @Override
    public final int hashCode() {
        // Uses the same two fields that equals compares.
        final int prime = 31;
        int result = 1;
        result = prime * result + theProperties.hashCode();
        result = prime * result + theType.hashCode();
        return result;
    }

    /**
     * Compares for equality.
     *
     * @param obj used for the comparison.
     * @return true if the objects are equal else false.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any TopicSpecification implementation can compare equal when its type and properties
        // match.
        if (!(obj instanceof TopicSpecification)) {
            return false;
        }

        TopicSpecification other = (TopicSpecification) obj;

        return theType == other.getType() &&
            theProperties.equals(other.getProperties());
    }

    /**
     * Returns the content of this topic specification as a string.
     *
     * @return a String representation of this instance.
     */
    @Override
    public final String toString() {
        return "TopicSpecification [Type=" + theType + ", Properties=" + theProperties + "]";
    }

    private static Map<String, String> unmodifiableProperties(final Map<String, String> newProperties) {
        // Empty results share one immutable empty map instead of wrapping a new one.
        return newProperties.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(newProperties);
    }

    /**
     * Write the normalised properties to the given stream.
     *
     * @param out the stream to write to
     */
    public void serialiseProperties(final OutputStream out) throws IOException {
        // Defaults and keys not valid for the type were dropped during normalisation, so they are
        // never written.
        EncodedDataCodec.writeStringMap(out, getProperties());
    }
}
