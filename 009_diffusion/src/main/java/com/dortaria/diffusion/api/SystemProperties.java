package com.dortaria.diffusion.api;

import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.properties.DiffusionProperties;
import com.dortaria.diffusion.properties.InternalProperties;
import com.dortaria.diffusion.properties.PublishersProperties;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The system property manager for diffusion.properties and publishers.properties.
 */
public class SystemProperties
{
  /**
   * These defaults apply when diffusion.properties has no value or an invalid one. Timeouts are in
   * milliseconds.
   */
  public static final int DEFAULT_MESSAGE_LENGTH_SIZE = 4;
  public static final int DEFAULT_MAXIMUM_MESSAGE_SIZE = 4096;
  public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
  public static final long DEFAULT_WRITE_TIMEOUT = 500;

  public static final String UTF8 = "UTF-8";

  private static volatile SystemProperties theInstance = null;

  /**
   * Property sources keyed by "diffusion" and "publishers". An unknown key makes string reads
   * return null, list reads return empty and typed reads throw, while writes do nothing.
   */
  private HashMap<String, PropertyHandler> theProperties;

  /**
   * Each value stays null until it is first read or set, and the getter caches what it resolves,
   * so later property changes are not seen. The size setters refuse once a value is cached, even
   * if a getter cached it.
   */
  private Integer theMessageLengthSize;
  private Integer theMaximumMessageSize;
  private String theDefaultCharset;
  private Long theDefaultWriteTimeout;
  private Long theConnectionTimeout;

  private SystemProperties()
  {
    theProperties = new HashMap<String, PropertyHandler>();
    theProperties.put("diffusion", DiffusionProperties.instance());
    theProperties.put("publishers", PublishersProperties.instance());
    
    theMessageLengthSize = null;
    theMaximumMessageSize = null;
    theDefaultCharset = null;
    theDefaultWriteTimeout = null;
    theConnectionTimeout = null;
  }

  /**
   * @return the single instance of the properties.
   */
  private static SystemProperties instance()
  {
    // The second null check inside the lock stops a thread that waited for the lock from replacing
    // an instance created meanwhile.
    if(theInstance == null)
    {
      synchronized(SystemProperties.class)
      {
        if(theInstance == null)
        {
          theInstance = new SystemProperties();
        }
      }
    }
    
    return theInstance;
  }

  /**
   * @return the length (number of characters) used to denote the length of a message in the client/server protocol
   */
  public static int getMessageLengthSize()
  {
    return instance().getMessageLengthSizeImpl();
  }
  
  private int getMessageLengthSizeImpl()
  {
    if(theMessageLengthSize == null)
    {
      String value = getProperty("diffusion", "message.length.size");
      if(value != null)
      {
        try
        {
          theMessageLengthSize = Integer.parseInt(value);
          
          // Only 1, 2 or 4 are accepted. Any other number, or a value that does not parse, is
          // logged and replaced by 4.
          if((theMessageLengthSize != 4) &&
             (theMessageLengthSize != 2) &&
             (theMessageLengthSize != 1))
          {
            APILogs.getLogger().severe("message.length.size - invalid value " + value + ", " + DEFAULT_MESSAGE_LENGTH_SIZE + " assumed");
            theMessageLengthSize = DEFAULT_MESSAGE_LENGTH_SIZE;
          }
        }
        catch(Exception ex)
        {
          APILogs.getLogger().severe("message.length.size - invalid value " + value + ", " + DEFAULT_MESSAGE_LENGTH_SIZE + " assumed");
          theMessageLengthSize = DEFAULT_MESSAGE_LENGTH_SIZE;
        }
      }
      else
      {
        theMessageLengthSize = DEFAULT_MESSAGE_LENGTH_SIZE;
      }
    }
    
    return theMessageLengthSize.intValue();
  }

  /**
   * Sets the length (number of characters) used for the client/server protocol message length.
   * 
   * @param size the value (1, 2 or 4)
   * 
   * @throws APIException if the value is invalid or the length has already been set.
   */
  public static void setMessageLengthSize(int size)
  throws APIException
  {
    instance().setMessageLengthSizeImpl(size);
  }
  
  private void setMessageLengthSizeImpl(int size)
  throws APIException
  {
    // Any earlier getMessageLengthSize call also caches a value, so this setter must run before
    // the first read.
    if(theMessageLengthSize != null)
      throw new APIException("Message length size already set to " + theMessageLengthSize + " and can not be changed");
    
    // Order rule: the length size must be set before the maximum message size is read or set.
    if(theMaximumMessageSize != null)
      throw new APIException("Message length size may not be set after maximum message size");
    
    
    if((size == 1) ||
       (size == 2) ||
       (size == 4))
    {
      theMessageLengthSize = size;
    }
    else
    {
      throw new APIException("Invalid Message length size " + size + " - must be 1, 2 or 4");
    }
  }

  /**
   * @return the maximum validated message size
   */
  public static int getMaximumMessageSize()
  {
    return instance().getMaximumMessageSizeImpl();
  }
  
  private int getMaximumMessageSizeImpl()
  {
    if(theMaximumMessageSize == null)
    {
      // Upper bound from MessageUtils. A configured value above it is capped to it.
      int maxmax = MessageUtils.getMaximumMaximumMessageSize();
      
      String value = getProperty("diffusion", "max.message.size");
      if(value != null)
      {
        try
        {
          theMaximumMessageSize = Integer.parseInt(value);
          
          // Only the upper bound is checked here. A property value below
          // MessageUtils.getMinimumMaximumMessageSize is kept, unlike in the setter.
          if(theMaximumMessageSize.intValue() > maxmax)
          {
            APILogs.getLogger().warning("max.message.size property in diffusion.properties is larger than allowed maximum of "+ maxmax +" - adjusted accordingly");
            theMaximumMessageSize = new Integer(maxmax);
          }
        }
        catch(Exception ex)
        {
          // Parsing failed, so theMaximumMessageSize is still null and the fallback below applies.
          APILogs.getLogger().warning("max.message.size property in diffusion.properties is invalid - "+ DEFAULT_MAXIMUM_MESSAGE_SIZE + " assumed");
        }
      }
      
      if(theMaximumMessageSize == null)
      {
        // The fallback is 4096 unless the upper bound is lower. For example, a bound of 2048 gives
        // 2048.
        if(maxmax < DEFAULT_MAXIMUM_MESSAGE_SIZE)
          theMaximumMessageSize = new Integer(maxmax);
        else
          theMaximumMessageSize = new Integer(DEFAULT_MAXIMUM_MESSAGE_SIZE);
      }
    }
    
    return theMaximumMessageSize.intValue();
  }

  /**
   * Sets the maximum validated message size to the specified size.
   * <p>
   * The size must be within the range defined by MessageUtils.getMinimumMaximumMessageSize and
   * MessageUtils.getMaximumMaximumMessageSize.
   * <p>
   * An exception is thrown if the maximum message size has already been set.
   * <p>
   * If not specified, it is read from <i>diffusion.properties</i>.
   * 
   * @param size the maximum message size
   * 
   * @throws PropertyException if the size is invalid
   */
  public static void setMaximumMessageSize(int size)
  throws PropertyException
  {
    instance().setMaximumMessageSizeImpl(size);
  }
  
  private void setMaximumMessageSizeImpl(int size)
  throws PropertyException
  {
    if(theMaximumMessageSize != null)
    {
      throw new PropertyException("Maximum message size has already been set");
    }
    
    // Both bounds are inclusive, so a size equal to either bound is accepted.
    if(size < MessageUtils.getMinimumMaximumMessageSize())
      throw new PropertyException("Message size too small - must be > " + MessageUtils.getMinimumMaximumMessageSize());

    if(size > MessageUtils.getMaximumMaximumMessageSize())
      throw new PropertyException("Message size too large - must not be greater than " + MessageUtils.getMaximumMaximumMessageSize());

    theMaximumMessageSize = new Integer(size);
    // The value is also written back to the diffusion properties under max.message.size.
    setProperty("diffusion", "max.message.size", theMaximumMessageSize.toString());
  }

  /**
   * @return the default charset
   */
  public static String getDefaultCharset()
  {
    return instance().getDefaultCharsetImpl();
  }

  private String getDefaultCharsetImpl()
  {
    if(theDefaultCharset == null)
    {
      theDefaultCharset = getProperty("diffusion", "charset");
      
      // Charset.forName rejects null and unknown or illegal names. Any of these clears the value,
      // so the fallback below runs.
      try
      {
        Charset.forName(theDefaultCharset);
      }
      catch(Exception ex)
      {
        theDefaultCharset = null;
      }
      
      // Fallback order is UTF-8 first, then the JVM default charset.
      if((theDefaultCharset == null) || (theDefaultCharset.trim().length() == 0))
      {
        // first try for UTF-8
        String charset = UTF8;
        try
        {
          Charset.forName(charset);
        }
        catch(Exception ex)
        {
          // if all else fails, the system default
          charset = Charset.defaultCharset().name();
        }
        
        theDefaultCharset = charset;
      }
    }
    
    return theDefaultCharset;
  }

  /**
   * Sets the default charset in use to send and receive diffusion Strings.
   * <p>
   * If not set then it is read from <i>diffusion.properties</i>
   * <p>
   * The charset must be recognised by the java String implementation.
   * 
   * @param charset the new default charset
   * 
   * @throws PropertyException if the charset is invalid
   */
  public static void setDefaultCharset(String charset)
  throws PropertyException
  {
    instance().setDefaultCharsetImpl(charset);
  }

  private void setDefaultCharsetImpl(String charset)
  throws PropertyException
  {
    try
    {
      Charset.forName(charset);
    }
    catch(Exception ex)
    {
      throw new PropertyException("Invalid charset " + charset, ex);
    }
  
    // Unlike the size setters, the charset can be replaced any number of times, even after it has
    // been read.
    theDefaultCharset = charset;
    setProperty("diffusion", "charset", theDefaultCharset);
  }

  /**
   * @return the client connection timeout
   */
  public static long getConnectionTimeout()
  {
    return instance().getConnectionTimeoutImpl();
  }

  private long getConnectionTimeoutImpl()
  {
    if(theConnectionTimeout == null)
    {
      long timeoutValue;
      try
      {
        timeoutValue = getLongProperty("diffusion", "connection.timeout");
        // A value of zero or below falls back to the 5000 ms default, as does a missing or
        // unparseable property.
        if(timeoutValue < 1)
          timeoutValue = DEFAULT_CONNECTION_TIMEOUT;
      }
      catch(Exception ex)
      {
        // property missing or invalid - use the default
        timeoutValue = DEFAULT_CONNECTION_TIMEOUT;
      }
        
      theConnectionTimeout = new Long(timeoutValue);
    }
    
    return theConnectionTimeout.longValue();
  }

  /**
   * Sets the connection timeout in milliseconds.
   * <p>
   * If not set, then it is read from <i>diffusion.properties</i>
   * 
   * @param timeout the connection timeout in milliseconds
   * 
   * @throws PropertyException if the timeout is invalid
   */
  public static void setConnectionTimeout(int timeout)
  throws PropertyException
  {
    instance().setConnectionTimeoutImpl(timeout);
  }
  
  private void setConnectionTimeoutImpl(long timeout)
  throws PropertyException
  {
    // The getter quietly substitutes the default, but this setter rejects values below 1. It may
    // be called again to replace an earlier value.
    if(timeout < 1)
      throw new PropertyException("Timeout invalid");
    
    theConnectionTimeout = new Long(timeout);

    setProperty("diffusion", "connection.timeout", theConnectionTimeout.toString());
  }

  /**
   * @return the default write timeout
   */
  public static long getDefaultWriteTimeout()
  {
    return instance().getDefaultWriteTimeoutImpl();
  }

  private long getDefaultWriteTimeoutImpl()
  {
    if(theDefaultWriteTimeout == null)
    {
      long timeoutValue;
      try
      {
        timeoutValue = getLongProperty("diffusion", "default.write.timeout");
        // A value of zero or below falls back to the 500 ms default, as does a missing or
        // unparseable property.
        if(timeoutValue < 1)
          timeoutValue = DEFAULT_WRITE_TIMEOUT;
      }
      catch(Exception ex)
      {
        // property missing or invalid - use the default
        timeoutValue = DEFAULT_WRITE_TIMEOUT;
      }
      
      theDefaultWriteTimeout = new Long(timeoutValue);
    }
    
    return theDefaultWriteTimeout.longValue();
  }

  /**
   * Sets the default write timeout in milliseconds.
   * <p>
   * If not set, then it is read from <i>diffusion.properties</i>
   * 
   * @param timeout the write timeout in milliseconds
   * 
   * @throws PropertyException if the timeout is invalid
   */
  public static void setDefaultWriteTimeout(long timeout)
  throws PropertyException
  {
    instance().setDefaultWriteTimeoutImpl(timeout);
  }
  
  private void setDefaultWriteTimeoutImpl(long timeout)
  throws PropertyException
  {
    // Values below 1 are rejected. A later call replaces an earlier value.
    if(timeout < 1)
      throw new PropertyException("Timeout invalid");
    
    theDefaultWriteTimeout = new Long(timeout);

    setProperty("diffusion", "default.write.timeout", theDefaultWriteTimeout.toString());
  }

  /**
   * Returns the specified property for the specified publisher.
   *
   * @param publisherID the publisher ID
   * @param key the property key
   *
   * @return the property
   */
  public static String getPublisherProperty(String publisherID, String key)
  {
    return instance().getProperty("publishers", getPublisherPropertyKey(publisherID, key));
  }
  
  /**
   * Returns the specified list property for the specified publisher.
   *
   * @param publisherID the publisher ID
   * @param key the property key
   *
   * @return the property or an empty list if the properties are not available
   */
  public static List<String> getPublisherListProperty(String publisherID, String key)
  {
    return instance().getListProperty("publishers", getPublisherPropertyKey(publisherID, key));
  }

  /**
   * Returns the specified boolean property for the specified publisher.
   *
   * @param publisherID the publisher ID
   * @param key the property key
   *
   * @return the property
   * 
   * @throws PropertyException on any error
   */
  public static boolean getPublisherBooleanProperty(String publisherID, String key)
  throws PropertyException
  {
    return instance().getBooleanProperty("publishers", getPublisherPropertyKey(publisherID, key));
  }
  
  /**
   * Returns the specified integer property for the specified publisher.
   *
   * @param publisherID the publisher ID
   * @param key the property key
   *
   * @return the property
   * 
   * @throws PropertyException on any error
   */
  public static int getPublisherIntegerProperty(String publisherID, String key)
  throws PropertyException
  {
    return instance().getIntegerProperty("publishers", getPublisherPropertyKey(publisherID, key));
  }
  
  /**
   * Publisher keys are namespaced. For example, publisher ID "P1" and key "size" give
   * "publisher.P1.size".
   */
  private static String getPublisherPropertyKey(String publisherID, String key)
  {
    return "publisher." + publisherID + "." + key;
  }
  
  private String getProperty(String type, String key)
  {
    String value = null;
    
    PropertyHandler properties = theProperties.get(type);
    if(properties != null)
    {
      // The result is null when the source is absent or does not hold the key.
      value = properties.getProperty(key);
    }
    
    return value;
  }
  
  private List<String> getListProperty(String type, String key)
  {
    PropertyHandler properties = theProperties.get(type);
    if(properties != null)
    {
      return properties.getListProperty(key);
    }

    // A missing source gives an immutable empty list rather than null.
    return Collections.emptyList();
  }

  private int getIntegerProperty(String type, String key)
  throws PropertyException
  {
    PropertyHandler properties = theProperties.get(type);
    if(properties != null)
    {
      return properties.getIntegerProperty(key);
    }
    
    // Integer, boolean and long reads have no neutral value to return, so a missing source is
    // reported as an exception.
    throw new PropertyException(type + ".properties could not be loaded");
  }

  private boolean getBooleanProperty(String type, String key)
  throws PropertyException
  {
    PropertyHandler properties = theProperties.get(type);
    if(properties != null)
    {
      return properties.getBooleanProperty(key);
    }
    
    throw new PropertyException(type + ".properties could not be loaded");
  }

  private long getLongProperty(String type, String key)
  throws PropertyException
  {
    PropertyHandler properties = theProperties.get(type);
    if(properties != null)
    {
      return properties.getLongProperty(key);
    }
    
    throw new PropertyException(type + ".properties could not be loaded");
  }

  private void setProperty(String type, String key, String value)
  {
    PropertyHandler properties = theProperties.get(type);
    if(properties != null)
    {
      // Writes to a missing source are dropped without error.
      properties.setProperty(key, value);
    }
  }

  /**
   * @return the diffusion product version string
   */
  public static String getProductVersion()
  {
    return InternalProperties.getReleaseString();
  }
}
