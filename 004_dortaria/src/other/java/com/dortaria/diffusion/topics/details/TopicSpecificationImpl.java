/*
 * Holds a topic type and a read-only map of string properties, and makes changed copies rather
 * than altering itself. The constructors accept any type and properties without checks.
 * withProperty and withProperties check each key against the known property keys and reject null
 * values before building a new instance. Equality and hash code both use the type and the property
 * map.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.util.Objects;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Basic implementation of a topic specification.
 *
 * <p>
 * Implementation is immutable. The constructors do <b>not</b> validate
 * properties.
 *
 */
@Immutable
public final class TopicSpecificationImpl implements TopicSpecification {

    private final TopicType theType;
    private final Map<String, String> theProperties;

    /**
     * Constructor.
     */
    public TopicSpecificationImpl(TopicType type, Map<String, String> properties) {
        theType = type;
        // A null map becomes the empty map, so getProperties never returns null.
        if (properties == null) {
            theProperties = Collections.emptyMap();
        } else {
            // Copying before wrapping means later changes to the caller's map do not show through.
            theProperties = Collections.unmodifiableMap(new HashMap<>(properties));
        }
    }

    /**
     * Constructor.
     */
    public TopicSpecificationImpl(TopicType type) {
        this(type, null);
    }

    @Override
    public TopicType getType() {
        return theType;
    }

    @Override
    public Map<String, String> getProperties() {
        return theProperties;
    }

    @Override
    public TopicSpecification withProperty(String key, String value)
        throws IllegalArgumentException {
        checkProperty(key, value);

        // Copy the existing properties and add the new one.
        final Map<String, String> newProperties = new HashMap<>(theProperties);
        // If the key is already present, put replaces its value, so the new spec holds the new
        // value while this one keeps the old.
        newProperties.put(key, value);

        return new TopicSpecificationImpl(theType, newProperties);
    }

    @Override
    public TopicSpecification withProperties(Map<String, String> properties)
        throws IllegalArgumentException {
        if (properties == null) {
            throw new IllegalArgumentException("properties is null");
        }

        for (final Map.Entry<String, String> entry : properties.entrySet()) {
            checkProperty(entry.getKey(), entry.getValue());
        }

        // The result holds only the given properties; this spec's existing properties are not
        // merged in.
        return new TopicSpecificationImpl(theType, properties);
    }

    private void checkProperty(String key, String value)
        throws IllegalArgumentException {

        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        // A null result from fromString means the key is not a known property key, so it is
        // rejected.
        final TopicProperties.Key propertyKey = TopicProperties.Key.fromString(key);
        if (propertyKey == null) {
            throw new IllegalArgumentException("invalid key '" + key + "'");
        }

        if (value == null) {
            throw new IllegalArgumentException("value for property '" +
                key + "' is null");
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(theType, theProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final TopicSpecificationImpl other = (TopicSpecificationImpl) obj;
        // Types compare by identity, which fits enum constants, while the maps compare by content.
        return theType == other.theType &&
            theProperties.equals(other.theProperties);
    }

    @Override
    public String toString() {
        return String.format(
            "TopicSpecification [Type=%s, Properties=%s]", theType, theProperties);
    }
}
