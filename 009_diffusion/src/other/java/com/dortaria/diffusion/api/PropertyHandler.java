package com.dortaria.diffusion.api;

import java.util.List;
import java.util.Set;

/**
 * Typed access to one properties source. SystemProperties keeps two of them, keyed "diffusion" and
 * "publishers". A missing value gives null, an empty collection or false, and getMandatoryProperty
 * throws instead.
 */
public interface PropertyHandler
{
  /**
   * Returns true if the named property exists.
   *
   * @param name the name of the property
   *
   * @return true if the named property exists
   */
  boolean propertyExists(String name);

  /**
   * Returns the named property.
   * @param name the name of the property
   * @return the property value, or null if the property has not been defined.
   */
  String getProperty(String name);

  /**
   * Returns the named property.
   * @param name the name of the property
   * @param defaultValue the default value for the property if it has not been defined.
   * @return the property value
   */
  String getProperty(String name, String defaultValue);

  /**
   * Takes a default and a list of permitted choices. Unlike the two-argument form, it declares
   * PropertyException.
   */
  String getProperty(String name, String defaultValue, String... choices) throws PropertyException;
  
  /**
   * Returns the specified property.
   * <p>
   * If the property is not defined, an exception is thrown.
   *
   * @param key the name of the property to return
   *
   * @return the property
   *
   * @throws PropertyException if the property is not defined
   */
  String getMandatoryProperty(String key) throws PropertyException;
  
  /**
   * Sets the named property
   *
   * @param name  the name of the property
   * @param value the property value
   */
  void setProperty(String name, String value);

  /**
   * Returns the named integer property.
   * @param name the name of the property
   * @return the property value
   * @throws PropertyException 
   */
  int getIntegerProperty(String name) throws PropertyException;

/**
 * Returns the named integer property.
 * @param name the name of the property
 * @param defaultValue the default value for the property if it has not been defined.
 * @return the property value
 * @throws PropertyException 
 */
  int getIntegerProperty(String name, int defaultValue) throws PropertyException;

  /**
   * Returns the named long property.
   * @param name the name of the property
   * @return the property value
   * @throws PropertyException 
   */
  long getLongProperty(String name) throws PropertyException;
  
  /**
   * Returns the named long property.
   * @param name the name of the property
   * @param defaultValue the default value for the property if it has not been defined.
   * @return the property value
   * @throws PropertyException 
   */
  long getLongProperty(String name, long defaultValue) throws PropertyException;
  
  /**
   * Returns the named list property (a comma separated property).
   * @param name the name of the property
   * @return the List&lt;String&gt; of property values, empty if the property has not been defined
   */
  List<String> getListProperty(String name);

  /**
   * Returns the named set property (a comma separated property).
   * @param name the name of the property
   * @return the Set&lt;String&gt; of property values, empty if the property has not been defined
   */
  Set<String> getSetProperty(String name);
  
  /**
   * Returns the named boolean property.
   * @param name the name of the property
   * @return the property value, false if the property has not been defined.
   */
  boolean getBooleanProperty(String name);
}
