package com.dortaria.diffusion.api.config;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Statistics reporter configuration interface.
 *
 */
public interface ReporterConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Statistics configuration.
   */
  public StatisticsConfig getStatistics();

  /**
   * Set the name.
   *
   */
  public void setName(
    String name);

  /**
   * Return the reporter name.
   * 
   * @return The name.
   */
  public String getName();

  /**
   * Set the type.
   * 
   * @param type
   *          The type.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setType(
    Type type) throws
    ConfigException;

  /**
   * Return the reporter type.
   * 
   * @return The type.
   */
  public Type getType();

  /**
   * Return the enabled flag.
   *
   * @return The flag.
   */
  public boolean isEnabled();

  /**
   * Set the enabled flag.
   *
   * @param enable
   *          TRUE to enable statistics collection.
   */
  public void setEnabled(
    boolean enable);

  /**
   * Return property definitions.
   *
   * @return The property list.
   */
  public List<PropertyConfig> getProperties();

  /**
   * Return the specified property definition.
   * 
   * @param name
   *          The property name.
   * @return The property or null if not set.
   */
  public PropertyConfig getProperty(
    String name);

  /**
   * Set a string property definition.
   * 
   * @param name
   *          The property name.
   * @param value
   *          The property value.
   * @return The property.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public PropertyConfig setProperty(
    String name,
    String value) throws
    ConfigException;

  /**
   * Set a typed property definition..
   * 
   * @param name
   *          The property name.
   * @param type
   *          The property type.
   * @param value
   *          The property value.
   * @return The property.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public PropertyConfig setProperty(
    String name,
    String type,
    String value) throws
    ConfigException;

  /**
   * Used to indicate the type of a reporter.
   *
   */
  public enum Type {
    /**
     * Reports statistics on a topic.
     */
    TOPIC,
    /**
     * Reports statistics using JMX.
     */
    JMX,
    /**
     * Reports statistics using a custom reporter class. This class must be an
     * implementation of StatisticsReporter and be on the runtime classpath.
     */
    CUSTOM;

    /**
     * Keys are the exact constant name and its lowercase form only, e.g. JMX and jmx.
     */
    private static final Map<String, Type> theStringToEnum;

    static {
      // The map is built in the static block because enum constructors cannot touch static fields.
      theStringToEnum = new HashMap<String, Type>();
      for ( Type type : Type.values() ) {
        theStringToEnum.put( type.toString(), type );
        theStringToEnum.put( type.toString().toLowerCase(Locale.ROOT), type );
      }
    }

    /**
     * Determines the enum for the supplied string.
     *
     * @param symbol
     *          the identifier for the desired enum.
     * @return the enum associated with the string or null if non exists.
     */
    public static Type fromString(
      final String symbol ) {

      // The symbol is not normalised, so mixed case such as Topic returns null, and null also
      // returns null because a HashMap lookup of a null key does not throw.
      return theStringToEnum.get( symbol );
    }
  }
}
