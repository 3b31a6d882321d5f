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
 * Represents a full definition for a topic including the topic type (with metadata if allowed) and any flags to use
 * when creating a topic.
 * 
 */
public final class TopicDefinition implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * Represents the target type of topic.
   */
  private final TopicDataType theType;

  /**
   * Map of properties for the specific topic type used for restrictions or extended configuration.
   */
  private final Map<TopicProperty, Object> theProperties;

  /**
   * Metadata Node which represents this topic (its definition). Not final as it can be set after construction and
   * may be absent.
   */
  private MNode theMetadata;


  /**
   * Constructs a new definition instance for the type specified.
   * 
   * @param inType of topic definition is being created.
   */
  public TopicDefinition (final TopicDataType inType)
  {
    this (inType, null, null);
  }


  /**
   * Constructs a new definition instance for the type specified.
   * 
   * @param inType of topic definition is being created.
   * @param inProperties the definition properties to use for the topic.
   */
  public TopicDefinition (final TopicDataType inType, final Map<TopicProperty, Object> inProperties)
  {
    this (inType, inProperties, null);
  }


  /**
   * Constructs a new definition instance for the type specified.
   * 
   * @param inType of topic definition is being created.
   * @param inMetadata the definition metadata to use for the topic.
   */
  public TopicDefinition (final TopicDataType inType, final MNode inMetadata)
  {
    this (inType, null, inMetadata);
  }


  /**
   * Constructs a new definition instance for the type specified.
   * 
   * @param inType of topic definition is being created.
   * @param inProperties the definition properties to use for the topic.
   * @param inMetadata the definition metadata to use for the topic.
   */
  public TopicDefinition (final TopicDataType inType, final Map<TopicProperty, Object> inProperties, final MNode inMetadata)
  {
    // A null type becomes NONE, so theType is never null; toString depends on that.
    if (inType != null)
    {
      theType = inType;
    }
    else
    {
      theType = TopicDataType.NONE;
    }

    // Take a copy of the properties map - if present
    //
    if (inProperties == null)
    {
      // Others can add to it later
      //
      theProperties = new HashMap<TopicProperty, Object> ();
    }
    else
    {
      // Take a copy
      //
      theProperties = new HashMap<TopicProperty, Object> (inProperties);
    }

    // The metadata node is stored by reference and may be null.
    theMetadata = inMetadata;
  }


  /**
   * Get the type of the topic for the definition.
   * 
   * @return data type of this topic.
   **/
  public TopicDataType getType ()
  {
    return theType;
  }


  /**
   * Applies a definition property to the definition, replacing one if it already exists.
   * 
   * @param inProperty the topic property for the configuration
   * @param inValue the topic property value for the configuration
   * @see TopicProperty
   */
  public void setProperty (final TopicProperty inProperty, final Object inValue)
  {
    // Storing a null value makes getProperty return null, the same result as an absent key.
    theProperties.put (inProperty, inValue);
  }


  /**
   * Applies a list property to the definition, replacing one if it already exists.
   * 
   * @param inProperty the topic property for the configuration
   * @param inValue the topic property value (list of strings) for the configuration
   * @see TopicProperty
   */
  public void setListProperty (final TopicProperty inProperty, final List<String> inValue)
  {
    // The list is stored as one string joined with LIST_DELIMITER_STRING, which getListProperty
    // splits again. An item that contains the delimiter comes back as several items.
    setProperty (inProperty, Utils.join (inValue, Message.LIST_DELIMITER_STRING));
  }


  /**
   * Applies a list property to the definition, replacing one if it already exists.
   * 
   * @param inProperty the topic property for the configuration
   * @param inValue the topic property value (list of strings) for the configuration
   * @see TopicProperty
   */
  public void setListProperty (final TopicProperty inProperty, final String... inValue)
  {
    setProperty (inProperty, Utils.join (inValue, Message.LIST_DELIMITER_STRING));
  }


  /**
   * Retrieve the value of the specified property. Note the object may be null.
   * 
   * @param inProperty The definition property.
   * @return the value of the configuration property or null.
   */
  public Object getProperty (final TopicProperty inProperty)
  {
    // Returns null both when the key is absent and when null was stored for it.
    return theProperties.get (inProperty);
  }


  /**
   * Retrieve the value of the specified property as a string. Note the object may be null. If it is it will not attempt
   * to retrieve the string representation of it.
   * 
   * @param inProperty The definition property.
   * @return the value of the configuration property or null.
   */
  public String getStringProperty (final TopicProperty inProperty)
  {
    Object inObject = getProperty (inProperty);

    if (inObject == null)
    {
      return null;
    }
    else
    {
      return inObject.toString ();
    }
  }


  /**
   * Retrieve the value of the specified property as an Integer. Note the object may be null.
   * 
   * @param inProperty The definition property.
   * @return the value of the configuration property or null.
   * @throws APIException if unable to parse it.
   */
  public Integer getIntegerProperty (final TopicProperty inProperty) throws APIException
  {
    Object inObject = getProperty (inProperty);

    if (inObject == null)
    {
      return null;
    }

    // If an Integer then return
    //
    if (inObject instanceof Integer)
    {
      // Any other type is parsed from its toString. A Long of 5 gives 5, but 3000000000 is out of
      // int range and raises APIException.
      return (Integer) inObject;
    }
    else
    {
      // Try to parse it
      //
      try
      {
        return Integer.parseInt (inObject.toString ());
      }

      // Was not a number
      //
      catch (Exception ex)
      {
        // Any parse failure, including NumberFormatException, becomes an APIException naming the
        // property and its value.
        throw new APIException (
                "Topic Definition Property '" + inProperty + "' has a value '"
                        + inObject + "' which can not be parsed to an Integer");
      }
    }
  }


  /**
   * Retrieve the value of the specified property as a Long. Note the object may be null.
   * 
   * @param inProperty The definition property.
   * @return the value of the configuration property or null.
   * @throws APIException if unable to parse it.
   */
  public Long getLongProperty (final TopicProperty inProperty) throws APIException
  {
    Object inObject = getProperty (inProperty);

    if (inObject == null)
    {
      return null;
    }

    // If a Long then return
    //
    if (inObject instanceof Long)
    {
      return (Long) inObject;
    }
    else
    {
      // Try to parse it
      //
      try
      {
        return Long.parseLong (inObject.toString ());
      }

      // Was not a number
      //
      catch (Exception ex)
      {
        throw new APIException (
                "Topic Definition Property '" + inProperty + "' has a value '"
                        + inObject + "' which can not be parsed to a Long");
      }
    }
  }


  /**
   * Retrieve the value of the specified property as a Byte. Note the object may be null.
   * 
   * @param inProperty The definition property.
   * @return the value of the configuration property or null.
   * @throws APIException if unable to parse it.
   */
  public Byte getByteProperty (final TopicProperty inProperty) throws APIException
  {
    Object inObject = getProperty (inProperty);

    if (inObject == null)
    {
      return null;
    }

    // If a Byte then return
    //
    if (inObject instanceof Byte)
    {
      return (Byte) inObject;
    }
    else
    {
      // Try to parse it
      //
      try
      {
        // Only -128 to 127 parse; a stored Integer 200 or the string "200" raises APIException.
        return Byte.parseByte (inObject.toString ());
      }

      // Was not a number
      //
      catch (Exception ex)
      {
        throw new APIException (
                "Topic Definition Property '" + inProperty + "' has a value '"
                        + inObject + "' which can not be parsed to a Byte");
      }
    }
  }


  /**
   * Retrieve the value of the specified property as a Boolean. Note the object may be null. If it is not a Boolean then
   * the string value will be used to parse a Boolean from (ie it uses Boolean.parseBoolean).
   * 
   * @param inProperty The definition property.
   * @return the value of the configuration property or null.
   */
  public Boolean getBooleanProperty (final TopicProperty inProperty)
  {
    Object inObject = getProperty (inProperty);

    if (inObject == null)
    {
      return null;
    }

    // If a Boolean then return
    //
    if (inObject instanceof Boolean)
    {
      // Non-Boolean values never throw. Only "true" in any letter case gives true; "yes" or "1"
      // gives false.
      return (Boolean) inObject;
    }
    else
    {
      // Parse it
      //
      return Boolean.parseBoolean (inObject.toString ());
    }
  }


  /**
   * Retrieve the value of the specified property as a String array. Note the object may be null. This is a "list" based
   * property and is derived by splitting the property's string into parts.
   * 
   * @param inProperty The definition property.
   * @return the value of the configuration property or null.
   */
  public String [] getListProperty (final TopicProperty inProperty)
  {
    String lValue = getStringProperty (inProperty);

    if (lValue != null)
    {
      // String.split drops trailing empty strings, so ["a", ""] stored via setListProperty is read
      // back as ["a"].
      return lValue.split (Message.LIST_DELIMITER_STRING);
    }

    return null;
  }


  /**
   * Retrieve the definition properties.
   * 
   * @return a copy of the properties map.
   */
  public Map<TopicProperty, Object> getProperties ()
  {
    // Only the map is copied; the values are shared, and changing the returned map does not affect
    // this definition.
    return new HashMap<TopicProperty, Object> (theProperties);
  }


  /**
   * Applies a collection of definition properties to the definition. The properties will be added to the set already
   * present or will replace properties with the same key.
   * 
   * @param inProperties the definition properties to use for the topic.
   */
  public void setProperties (final Map<TopicProperty, Object> inProperties)
  {
    // Keys not in the argument are kept, so nothing is removed. A null map throws
    // NullPointerException.
    theProperties.putAll (inProperties);
  }


  /**
   * Set the metadata associated with this topic.
   * 
   * @param inMetadata root metadata node to set explicitly on the topic
   */
  public void setMetadata (final MNode inMetadata)
  {
    theMetadata = inMetadata;
  }


  /**
   * Retrieve the metadata associated with the definition.
   * 
   * @return the metadata or null.
   */
  public MNode getMetadata ()
  {
    return theMetadata;
  }


  /**
   * Return a string representation of this topic definition.
   * 
   * @return A string representation of this topic definition.
   */
  @Override
  public String toString ()
  {
    StringBuilder lBuffer = new StringBuilder ();

    lBuffer.append ("Type=");
    lBuffer.append (theType.toString ());

    if (theMetadata != null)
    {
      lBuffer.append (", Metadata=");

      try
      {
        // An encoding failure is shown as "?" so that toString never throws because of the
        // metadata.
        lBuffer.append (MetadataFactory.encodeAsXML (theMetadata));
      }
      catch (Exception ex)
      {
        lBuffer.append ("?");
      }
    }

    // Add in the properties (just use the toString method)
    //
    lBuffer.append (", Properties=" + theProperties);

    return lBuffer.toString ();
  }
}
