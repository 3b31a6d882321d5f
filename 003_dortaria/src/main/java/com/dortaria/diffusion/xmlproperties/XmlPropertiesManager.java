package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.APIException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages instances of the XML properties objects.
 * 
 */
public final class XmlPropertiesManager
{
  /** Singleton instance. */
  private static XmlPropertiesManager theInstance;
  
  /** Map of propertyName to XMLBaseProperties instance. */
  private ConcurrentHashMap<String, XmlBaseProperties> theProperties = 
      new ConcurrentHashMap<String, XmlBaseProperties>();
  
  /**
   * Constructor.
   */
  private XmlPropertiesManager()
  {
  }

  /**
   * @return singleton XmlPropertiesManager
   */
  private static synchronized XmlPropertiesManager instance()
  {
    // Lazily created under the class lock; every static entry point passes through here, so all
    // callers contend on that lock.
    if (theInstance == null)
    {
      theInstance = new XmlPropertiesManager();
    }
    return theInstance;
  }
  
  /** 
   * Register a properties file.
   * 
   * @param aProperty XmlBaseProperties
   */
  static void register(XmlBaseProperties aProperty)
  {
    instance().registerImpl(aProperty);
  }
  
  /** 
   * Register a properties file.
   * 
   * @param aProperty XmlBaseProperties
   */
  void registerImpl(XmlBaseProperties aProperty)
  {
    // Keyed by getPropertiesName. Registering a second instance with the same name replaces the
    // first.
    theProperties.put(aProperty.getPropertiesName(), aProperty);
  }

  /**
   * Save the specified property.
   * 
   * @param aPropertiesName name of property
   * @param aValue new value of property
   * @return true if property was saved OK.
   * @throws Exception if validating or saving fails
   */
  public static boolean validateAndSave(String aPropertiesName, String aValue) throws Exception
  {
    return instance().validateAndSaveImpl(aPropertiesName, aValue);
  }
  
  /**
   * Save the specified property.
   * 
   * @param aPropertiesName name of property
   * @param aValue new value of property
   * @return true if property was saved OK.
   * @throws Exception if validating or saving fails
   */
  public boolean validateAndSaveImpl(String aPropertiesName, String aValue) throws Exception
  {
    // Returns false, rather than throwing, for an unknown name.
    XmlBaseProperties properties = getPropertyImpl(aPropertiesName); 
    
    if (properties == null)
    {
      return false;
    }
   
    // Validation comes before save, so content that fails validation never reaches save.
    // Exceptions from either step propagate to the caller.
    if (!properties.validateString(aValue))
    {
      return false;
    }
   
    return properties.save(aValue);
  }
  
  /**
   * @return list of loaded properties names.
   */
  public static String[] getListOfLoadedProperties()
  {
    return instance().getListOfLoadedPropertiesImpl();
  }
  
  /**
   * @return list of loaded properties names.
   */
  private String[] getListOfLoadedPropertiesImpl()
  {
    // A zero-length array lets toArray allocate one of the right size. The result lists registered
    // names in no defined order.
    String[] result = new String[0];
    return theProperties.keySet().toArray(result);
  }

  /**
   * Get the schema XSD for the named property.
   *  
   * @param aPropertyName name of property
   * @return String The schema
   * @throws APIException if unknown property name specified.
   */
  public static String getSchemaOfProperty(String aPropertyName) throws APIException
  {
    return instance().getSchemaOfPropertyImpl(aPropertyName);
  }
  
  /**
   * Get the schema XSD for the named property.
   *  
   * @param aPropertyName name of property
   * @return String The schema
   * @throws APIException if unknown property name specified.
   */
  private String getSchemaOfPropertyImpl(String aPropertyName) throws APIException
  {
    XmlBaseProperties property = theProperties.get(aPropertyName);
    // Unlike the other lookups, which return null for an unknown name, this one throws.
    if (property == null)
    {
      throw new APIException("Unknown property " + aPropertyName);
    }
    
    return property.getPropertiesXSD();   
  }
  
  /**
   * Get the contents of the specified property file.
   *  
   * @param aPropertyName name of property
   * @return String contents of property file
   */
  public static String getContentsOfPropertyFile(String aPropertyName)
  {
    return instance().getContentsOfPropertyFileImpl(aPropertyName);
  }

  /**
   * Get the contents of the specified property file.
   *  
   * @param aPropertyName name of property
   * @return String contents of property file
   */
  private String getContentsOfPropertyFileImpl(String aPropertyName)
  {
    XmlBaseProperties property = theProperties.get(aPropertyName);
    if (property == null)
    {
      // Null means the name is unknown; it does not mean the file is empty.
      return null;
    }
    
    return property.getPropertyContents();
  }

  /**
   * Get the filename of a property.
   * 
   * @param aPropertyName name of property.
   * @return String filename of property, or null if not known.
   */
  public static String getFilenameOfProperty(String aPropertyName)
  {
    return instance().getFilenameOfPropertyImpl(aPropertyName);
  }
  
  /**
   * Get the filename of a property.
   * 
   * @param aPropertyName name of property.
   * @return String filename of property, or null if not known.
   */
  private String getFilenameOfPropertyImpl(String aPropertyName)
  {
    XmlBaseProperties property = theProperties.get(aPropertyName);
    if (property == null)
    {
      return null;
    }
    
    return property.getPropertiesFileName();
  }

  /**
   * Get access to a named property.
   * 
   * @param aPropertyName name of property.
   * @return XmlBaseProperties, or null if property is not known.
   */
  public static XmlBaseProperties getProperty(String aPropertyName)
  {
    return instance().getPropertyImpl(aPropertyName);
  }
  
  /**
   * Get access to a named property.
   * 
   * @param aPropertyName name of property.
   * @return XmlBaseProperties, or null if property is not known.
   */
  private XmlBaseProperties getPropertyImpl(String aPropertyName)
  {
    return theProperties.get(aPropertyName);
  }
  
  /**
   * Log the loaded property files.
   */
  public static void logLoadedPropertyFiles()
  {
    instance().logLoadedPropertyFilesImpl();    
  }
  
  /**
   * Log the loaded property files.
   */
  private void logLoadedPropertyFilesImpl()
  {
    // Iteration order is not defined, and registrations made during the loop may or may not be
    // seen.
    for (XmlBaseProperties propertyFile : theProperties.values())
    {
      propertyFile.logLoadedMessage();
    }    
  }
}
