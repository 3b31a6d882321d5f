package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.api.message.Message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A topic's data type, property map and optional metadata. The type is never null and the map is
 * never shared with callers. Serializing a definition also writes every property value and the
 * metadata, so they must be serializable too.
 */
public class TopicDefinition implements Serializable {

    /**
     * Changing this value stops previously serialized definitions from deserializing.
     */
    private static final long serialVersionUID = 1L;

    //-------------------------------------------------------------------

    /**
     * The type of topic, i.e. its data type.
     */
    private final TopicDataType theType;

    /**
     * The properties as key-value pairs.
     */
    private final Map<TopicProperty, Object> theProperties;

    /**
     * Metadata for this Topic.
     */
    private MNode theMetadata;

    //-------------------------------------------------------------------

    /**
     * Equivalent to calling {@link #TopicDefinition(TopicDataType, Map)} with 'properties' as null.
     *
     * @param type
     */
    public TopicDefinition(TopicDataType type) {
        this(type, (Map<TopicProperty, Object>)null, (MNode)null);
    }

    /**
     * Equivalent to calling {@link #TopicDefinition(TopicDataType, Map, MNode)} with 'metadata' as null.
     *
     * @param type
     * @param properties
     */
    public TopicDefinition(TopicDataType type, Map<TopicProperty, Object> properties) {
        this(type, properties, (MNode)null);
    }

    /**
     * Equivalent to calling {@link #TopicDefinition(TopicDataType, Map, MNode)} with 'properties' as null.
     *
     * @param type
     * @param metadata
     */
    public TopicDefinition(TopicDataType type, MNode metadata) {
        this(type, (Map<TopicProperty, Object>)null, metadata);
    }

    /**
     * @param type the data type, NONE if null.
     * @param properties are optional key-value pairs to set (copied).
     * @param metadata is optional metadata to associate.
     */
    public TopicDefinition(TopicDataType type, Map<TopicProperty, Object> properties, MNode metadata) {

        // A null type falls back to NONE, so getType() and toString() never meet a null type.
        if (type != null) {
            theType = type;
        }
        else {
            theType = TopicDataType.NONE;
        }

        if (properties == null) {
            theProperties = new HashMap<TopicProperty, Object>();
        }
        else {
            // Copies the caller's map, so later changes on either side do not reach the other. A
            // null map gives an empty one.
            theProperties = new HashMap<TopicProperty, Object>(properties);
        }

        theMetadata = metadata;
    }

    public TopicDataType getType() {
        return theType;
    }

    /**
     * @param property
     * @param value the property value.
     * @see #getProperty(TopicProperty)
     */
    public void setProperty(TopicProperty property, Object value) {
        // A null value is stored, but every getter then treats it the same as an absent property
        // and returns null.
        theProperties.put(property, value);
    }

    /**
     * @param property
     * @param list of string elements to join with the standard {@link Message#LIST_DELIMITER_STRING}.
     */
    public void setListProperty(TopicProperty property, List<String> list) {
        // Stores the list as one delimited string, so getProperty returns a String, not a List.
        // Read it back with getListProperty.
        setProperty(property, Utils.join(list, Message.LIST_DELIMITER_STRING));
    }

    /**
     * Varargs form of the list setter above, using the same delimiter.
     */
    public void setListProperty(TopicProperty property, String... list) {
        setProperty(property, Utils.join(list, Message.LIST_DELIMITER_STRING));
    }

    /**
     * @param property identifier that defines the value to retrieve.
     * @return the value associated with that property for this Topic.
     */
    public Object getProperty(TopicProperty property) {
        return theProperties.get(property);
    }

    /**
     * @param property
     * @return a string or null if no entry exists in this TopicDefinition.
     */
    public String getStringProperty(TopicProperty property) {

        // Any stored value is turned into its toString() form. Both a missing key and a null value
        // give null.
        final Object object = getProperty(property);
        if (object == null) {
            return null;
        }
        else {
            return object.toString();
        }
    }

    /**
     * @param property
     * @return an Integer or null if no entry exists in this TopicDefinition.
     * @throws APIException if not a numeric value or cannot be parsed as such.
     */
    public Integer getIntegerProperty(TopicProperty property) throws APIException {

        final Object object = getProperty(property);
        if (object == null) {
            return null;
        }

        // An Integer is returned as is. Anything else is parsed from toString(): a Long 42 or "42"
        // gives 42, but " 42" or "42.0" throw.
        if (object instanceof Integer) {
            return (Integer)object;
        }

        // Any parse failure becomes an APIException naming the property and the offending value.
        try {
            return Integer.parseInt(object.toString());
        }
        catch (final Exception ex) {
            throw new APIException("Topic Definition Property '" + property + "' has a value '" + object +
                "' which can not be parsed to an Integer");
        }
    }

    public Long getLongProperty(TopicProperty property) throws APIException {

        final Object object = getProperty(property);
        if (object == null) {
            return null;
        }

        // An Integer 7 also works here, since it prints as "7" and parses to 7L.
        if (object instanceof Long) {
            return (Long)object;
        }

        try {
            return Long.parseLong(object.toString());
        }
        catch (final Exception ex) {
            throw new APIException("Topic Definition Property '" + property + "' has a value '" + object +
                "' which can not be parsed to a Long");
        }
    }

    public Byte getByteProperty(TopicProperty property) throws APIException {

        final Object object = getProperty(property);
        if (object == null) {
            return null;
        }

        // The value must parse within -128..127. "200" ends in an APIException.
        if (object instanceof Byte) {
            return (Byte)object;
        }

        try {
            return Byte.parseByte(object.toString());
        }
        catch (final Exception ex) {
            throw new APIException("Topic Definition Property '" + property + "' has a value '" + object +
                "' which can not be parsed to a Byte");
        }
    }

    public Boolean getBooleanProperty(TopicProperty property) {

        final Object object = getProperty(property);
        if (object == null) {
            return null;
        }

        if (object instanceof Boolean) {
            return (Boolean)object;
        }

        // Unlike the numeric getters this never throws. Only "true" in any case gives true, so
        // "yes" or "1" give false.
        return Boolean.parseBoolean(object.toString());
    }

    /**
     * @return the list components of the property string, split from the standard {@link Message#LIST_DELIMITER_STRING}.
     */
    public String[] getListProperty(TopicProperty property) {

        final String value = getStringProperty(property);
        if (value != null) {
            // String.split treats the delimiter as a regular expression and drops trailing empty
            // elements. A list ending in empty strings comes back shorter.
            return value.split(Message.LIST_DELIMITER_STRING);
        }
        return null;
    }

    /**
     * @return a copy of the current set of properties and their values.
     */
    public Map<TopicProperty, Object> getProperties() {
        // The map is a new copy, but the values inside it are the same objects held by this
        // definition.
        return new HashMap<TopicProperty, Object>(theProperties);
    }

    public void setProperties(Map<TopicProperty, Object> properties) {
        // Merges rather than replaces: existing keys absent from the argument stay. A null
        // argument throws NullPointerException from putAll.
        theProperties.putAll(properties);
    }

    /**
     * Set metadata to be used by this Topic.
     */
    public void setMetadata(MNode metadata) {
        // Keeps the caller's MNode reference, so later changes to that node show through this
        // definition.
        theMetadata = metadata;
    }

    /**
     * @return the metadata for this Topic, if it has one, otherwise null.
     */
    public MNode getMetadata() {
        return theMetadata;
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        sb.append("Type=");
        sb.append(theType.toString());

        if (theMetadata != null) {
            sb.append(", Metadata=");
            try {
                // If encoding fails, "?" is shown, so toString() never throws because of the
                // metadata.
                sb.append(MetadataFactory.encodeAsXML(theMetadata));
            }
            catch (final Exception ex) {
                sb.append("?");
            }
        }
        // The properties print in HashMap order, which is not the insertion order.
        sb.append(", Properties=" + theProperties);
        return sb.toString();
    }
}
