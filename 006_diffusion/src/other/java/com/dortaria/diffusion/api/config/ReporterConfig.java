package com.dortaria.diffusion.api.config;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * {@link ReporterConfig} represents a reporter element that is configured within a statistics configuration. It is used to associate how statistic data should be reported within a diffusion system.
 */
public interface ReporterConfig extends Config {
    
    /**
     * An enumeration detailing the type of statistics report
     */
    public enum Type {
        /**
         * A topic type of reporting event stream
         */
        TOPIC,
        /**
         * A JMX type of reporting event stream
         */
        JMX;

        /**
         * Maps the exact constant name and its lower-case form to the constant, so "JMX" and "jmx"
         * both resolve. It is written only in the static block below and never changed afterwards.
         */
        private static final Map<String, Type> theStringToEnum;

        static {
            // Filled in a static block rather than in the enum constructor, because an enum's
            // static fields are not yet initialised while its constants are being constructed.
            theStringToEnum = new HashMap<String, Type>();
            for (Type lvl : Type.values()) {
                theStringToEnum.put(lvl.toString(), lvl);
                // Adds a second key per constant. The lower-case names of the two constants
                // differ, so no entry overwrites another.
                theStringToEnum.put(lvl.toString().toLowerCase(Locale.ROOT), lvl);
            }
        }

        /**
         * Returns null rather than throwing for anything not in the map, including null and mixed
         * case such as "Topic". Callers must check for null.
         */
        public static Type fromString(String symbol) {
            return theStringToEnum.get(symbol);
        }
    }
    
    /**
     * Returns the statistics configuration the reporter entry belongs to.
     * 
     * @return the statistics
     */
    @Deprecated
    public StatisticsConfig getStatistics();
    
    /**
     * Sets the reporter's name.
     * 
     * @param name the reporter name
     */
    public void setName(String name);
    
    /**
     * Returns the reporter's name.
     * 
     * @return the reporter's name
     */
    public String getName();
    
    /**
     * Sets the type of reporter statistics
     * 
     * @param type the reporter's type
     * 
     * @throws ConfigException
     */
    public void setType(Type type) throws ConfigException;
    
    /**
     * Returns the type of reporter statistics
     * 
     * @return the reporter's type
     */
    public Type getType();
    
    /**
     * Sets whether the report is enabled.
     * 
     * @param enabled <code>true</code> if the report should be enabled
     */
    public void setEnabled(boolean enabled);
    
    /**
     * Indicates if the report is enabled.
     * 
     * @return <code>true</code> if the report is enabled
     */
    public boolean isEnabled();
    
    /**
     * Returns an array of property entries that configure the access for the repoter service.
     * 
     * @return the list of properties
     */
    public List<PropertyConfig> getProperties();
    
    /**
     * Returns a named property entry.
     * 
     * @param name the name of the property
     * 
     * @return the property entry
     */
    public PropertyConfig getProperty(String name);
    
    /**
     * Adds a named property entry to the property list. If the property already exists, its value will be updated.
     * 
     * @param name the name of the property
     * @param value the value of the property
     * 
     * @return the updated (or newly created) property entry
     * 
     * @throws ConfigException
     */
    public PropertyConfig setProperty(String name, String value) throws ConfigException;

    /**
     * Adds a named property entry to the property list. If the property already exists, its value will be updated.
     * 
     * @param name the name of the property
     * @param value the value of the property
     * @param use the default/override usage of the property
     * 
     * @return the updated (or newly created) property entry
     * 
     * @throws ConfigException
     */
    public PropertyConfig setProperty(String name, String value, String use) throws ConfigException;
    
}
