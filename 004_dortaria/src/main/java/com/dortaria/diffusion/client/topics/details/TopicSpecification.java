package com.dortaria.diffusion.client.topics.details;

import java.util.Map;

/**
 * Used to specify the properties of a topic when adding it.
 */
public interface TopicSpecification {

    /**
     * A constant identifying a no validation property of a topic.
     */
    public static final String PUBLISH_VALUES_ONLY = "PUBLISH_VALUES_ONLY";

    /**
     * A constant identifying a validate values property of a topic.
     */
    public static final String VALIDATE_VALUES = "VALIDATE_VALUES";

    /**
     * This is the topic type the specification describes.
     */
    public TopicType getType();

    /**
     * withProperty and withProperties return a TopicSpecification rather than void, so callers
     * should use the returned value instead of relying on this map changing.
     */
    public Map<String, String> getProperties();

    /**
     * Add a property to the topic specification. Some of the more commonly used properties are available as constants.
     * <p>
     * All properties are added to the properties map for this TopicSpecification.
     *
     * @param name the name of the property
     * @param value the value of the property
     * @return A TopicSpecification with the property added.
     * @throws IllegalArgumentException If <code>name</code> or <code>value</code> is not acceptable.
     */
    public TopicSpecification withProperty(String name, String value) throws IllegalArgumentException;

    /**
     * Adds each of the properties in the map to the topic specification.
     *
     * @param properties the properties to be added.
     * @return A TopicSpecification with the properties added.
     * @throws IllegalArgumentException If any property is not acceptable.
     */
    public TopicSpecification withProperties(Map<String, String> properties) throws IllegalArgumentException;

    /**
     * Removes the named properties from the topic specification.
     *
     * @param propertyNames the names of the properties to be removed.
     * @return A TopicSpecification without the properties.
     */
    public TopicSpecification withoutProperties(String... propertyNames);

}
