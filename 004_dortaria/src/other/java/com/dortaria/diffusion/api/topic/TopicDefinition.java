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
 * Container for the type, properties and metadata of a topic.
 */
public class TopicDefinition implements Serializable {

    /**
     * Serialization also writes the property values and the metadata, so these must be
     * Serializable for writing to succeed.
     */
    private static final long serialVersionUID = 1L;
    private final TopicDataType theType;
    private final Map<TopicProperty, Object> theProperties;
    /**
     * The only non-final field. It may be null and can be replaced through setMetadata.
     */
    private MNode theMetadata;

    /**
     * Constructor
     * 
     * @param type
     *            {@link TopicDataType} for the topic, if null,
     *            {@link TopicDataType#NONE} will be used
     */
    public TopicDefinition(final TopicDataType type) {
        this(type, null, null);
    }

    /**
     * Constructor
     * 
     * @param type
     *            {@link TopicDataType} for the topic, if null,
     *            {@link TopicDataType#NONE} will be used
     * @param properties
     *            map of all required properties
     *            for the topic, if null an
     *            empty map will be used
     */
    public TopicDefinition(final TopicDataType type, final Map<TopicProperty, Object> properties) {
        this(type, properties, null);
    }

    /**
     * Constructor
     * 
     * @param type
     *            {@link TopicDataType} for the topic, if null,
     *            {@link TopicDataType#NONE} will be used
     * @param metadata
     *            metadata for the topic
     */
    public TopicDefinition(final TopicDataType type, final MNode metadata) {
        this(type, null, metadata);
    }

    /**
     * Constructor
     * 
     * @param type
     *            {@link TopicDataType} for the topic, if null,
     *            {@link TopicDataType#NONE} will be used
     * @param properties
     *            map of all required properties
     *            for the topic, if null an
     *            empty map will be used
     * @param metadata
     *            metadata for the topic
     */
    public TopicDefinition(final TopicDataType type, Map<TopicProperty, Object> properties, final MNode metadata) {
        // A null type is stored as TopicDataType.NONE, so getType never returns null.
        if (type != null) {
            theType = type;
        } else {
            theType = TopicDataType.NONE;
        }

        // The caller's map is copied, so later changes to it do not reach this definition. A null
        // map gives an empty one.
        if (properties == null) {
            theProperties = new HashMap<>();
        } else {
            // This is a shallow copy, so the value objects themselves are shared with the caller.
            theProperties = new HashMap<TopicProperty, Object>(properties);
        }

        theMetadata = metadata;
    }

    /**
     * @return {@link TopicDataType} for the {@link TopicDefinition}
     */
    public TopicDataType getType() {
        return theType;
    }

    /**
     * Set the property value
     * 
     * @param property
     *            the {@link TopicProperty} to set
     * @param value
     *            the new value for the property
     */
    public void setProperty(TopicProperty property, Object value) {
        // Overwrites any earlier value. A null value is stored as a key with no value, and every
        // getter then treats the property as undefined.
        theProperties.put(property, value);
    }

    /**
     * Set the property value as a list
     * @param property
     * @param list
     */
    public void setListProperty(TopicProperty property, List<String> list) {
        // The list is stored as one string joined with Message.LIST_DELIMITER_STRING, and
        // getListProperty splits it back.
        setProperty(property, Utils.join(list, Message.LIST_DELIMITER_STRING));
    }

    /**
     * Set the property value as a list
     * @param property
     * @param list
     */
    public void setListProperty(TopicProperty property, String... list) {
        setProperty(property, Utils.join(list, Message.LIST_DELIMITER_STRING));
    }

    /**
     * @param property
     *            the {@link TopicProperty} to retrieve
     * @return the value of the specified {@link TopicProperty}, or null if the
     *         property is not defined
     */
    public Object getProperty(TopicProperty property) {
        return theProperties.get(property);
    }

    /**
     * Get a string property
     * 
     * @param property
     * @return a String containing the property value. Returns null if the
     *         property is not defined.
     */
    public String getStringProperty(TopicProperty property) {
        final Object object = getProperty(property);
        if (object == null) {
            return null;
        } else {
            // Any value type is accepted, and values that are not strings are converted through
            // toString().
            return object.toString();
        }
    }

    /**
     * Get an integer property
     * 
     * @param property
     * @return an Integer containing the property value. Returns null if the
     *         property is not defined.
     * @throws APIException
     *             If the internal property value cannot be parsed as an
     *             Integer.
     */
    public Integer getIntegerProperty(TopicProperty property) throws APIException {
        final Object object = getProperty(property);
        if (object == null) {
            return null;
        } else if (object instanceof Integer) {
            return (Integer) object;
        } else {
            try {
                return Integer.parseInt(object.toString());
            } catch (Exception ex) {
                // Any parse failure, including text outside the int range, is reported as an
                // APIException naming the property and its value.
                throw new APIException("Topic Definition Property '" + property + "' has a value '" + object + "' which can not be parsed to an Integer");
            }
        }
    }

    /**
     * Get a long property
     * 
     * @param property
     * @return a Long containing the property value. Returns null if the
     *         property is not defined.
     * @throws APIException
     *             If the internal property value cannot be parsed as a Long.
     */
    public Long getLongProperty(TopicProperty property) throws APIException {
        final Object object = getProperty(property);
        if (object == null) {
            return null;
        } else if (object instanceof Long) {
            return (Long) object;
        } else {
            try {
                // A stored Integer 7 is not a Long, so it is parsed from "7" and gives 7L.
                return Long.parseLong(object.toString());
            } catch (Exception ex) {
                throw new APIException("Topic Definition Property '" + property + "' has a value '" + object + "' which can not be parsed to a Long");
            }
        }
    }

    /**
     * Get a byte property
     * 
     * @param property
     * @return a Byte containing the property value. Returns null if the
     *         property is not defined.
     * @throws APIException
     *             If the internal property value cannot be parsed as a byte.
     */
    public Byte getByteProperty(TopicProperty property) throws APIException {
        final Object object = getProperty(property);
        if (object == null) {
            return null;
        } else if (object instanceof Byte) {
            return (Byte) object;
        } else {
            try {
                // The byte range is -128 to 127, so a stored "200" or Integer 200 fails to parse.
                return Byte.parseByte(object.toString());
            } catch (Exception ex) {
                throw new APIException("Topic Definition Property '" + property + "' has a value '" + object + "' which can not be parsed to a Byte");
            }
        }
    }

    /**
     * Get a boolean property
     * 
     * @param property
     * @return a Boolean containing the property value. Returns null if the
     *         property is not defined.
     */
    public Boolean getBooleanProperty(TopicProperty property) {
        final Object object = getProperty(property);
        if (object == null) {
            return null;
        } else if (object instanceof Boolean) {
            return (Boolean) object;
        } else {
            // Values that are not Boolean never fail here. Only text equal to "true", ignoring
            // case, gives true; "yes", "1" or 1 all give false.
            return Boolean.parseBoolean(object.toString());
        }
    }

    /**
     * Get a list property
     * 
     * @param property
     * @return a String[] containing the property value, or null if the
     *         property is not defined.
     */
    public String[] getListProperty(TopicProperty property) {
        final String value = getStringProperty(property);
        if (value != null) {
            // split treats the delimiter as a regular expression and drops trailing empty strings,
            // so a joined list that ends in empty entries comes back shorter.
            return value.split(Message.LIST_DELIMITER_STRING);
        } else {
            return null;
        }
    }

    /**
     * @return a copy of the topic properties.
     */
    public Map<TopicProperty, Object> getProperties() {
        // Changes to the returned copy do not affect this definition.
        return new HashMap<TopicProperty, Object>(theProperties);
    }

    /**
     * Add all of the provided properties to the TopicDefinition, replacing
     * any existing values for the same properties.
     * 
     * @param properties
     */
    public void setProperties(Map<TopicProperty, Object> properties) {
        // Merges rather than replaces, so properties missing from the argument are kept. A null
        // map throws NullPointerException from putAll.
        theProperties.putAll(properties);
    }

    /**
     * Set the metadata for the topic
     * 
     * @param metadata
     */
    public void setMetadata(MNode metadata) {
        theMetadata = metadata;
    }

    /**
     * @return the metadata associated with this topic, or null
     */
    public MNode getMetadata() {
        return theMetadata;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("Type=").append(theType.toString());
        if (theMetadata != null) {
            sb.append(", Metadata=");
            try {
                // A metadata encoding failure is shown as '?', so toString never throws because of
                // bad metadata.
                sb.append(MetadataFactory.encodeAsXML(theMetadata));
            } catch (Exception ex) {
                sb.append('?');
            }
        }
        sb.append(", Properties=").append(theProperties);
        return sb.toString();
    }
}
