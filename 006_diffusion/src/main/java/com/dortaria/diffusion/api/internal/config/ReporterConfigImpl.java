package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PropertyConfig;
import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of one statistics reporter: a type, an enabled flag and named properties.
 * Properties are keyed by trimmed name and kept in the order they were first added.
 */
public final class ReporterConfigImpl extends ConfigImpl
    implements ReporterConfig {

    private ReporterConfig.Type theType;
    private String theName;
    private final StatisticsConfig theParentConfig;
    private final Map<String, PropertyConfig> theProperties;
    private boolean isEnabled = false;

    /**
     * Constructor.
     *
     * @param config the parent config
     * @param name the name
     * @param type the reporter type
     * @throws ConfigException if an error occurs
     */
    public ReporterConfigImpl(
        StatisticsConfig config,
        String name,
        ReporterConfig.Type type) throws ConfigException {
        theParentConfig = config;
        theName = checkAndTrim("The Reporter name", name);
        // A reporter always has a type. Both this constructor and setType reject null.
        if (type == null) {
            throw new ConfigException("No Reporter type given");
        }
        theType = type;
        // LinkedHashMap keeps insertion order, which getProperties reproduces.
        theProperties = new LinkedHashMap<String, PropertyConfig>();
    }

    /**
     * Get the parent statistics config.
     *
     * @return the parent
     */
    @Override
    public StatisticsConfig getStatistics() {
        return theParentConfig;
    }

    /**
     * Set the name.
     *
     * @param name the name
     */
    @Override
    public void setName(String name) {
        theName = name;
    }

    /**
     * Get the reporter name.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return theName;
    }

    /**
     * Set the type of this reporter.
     *
     * @param type the type
     * @throws ConfigException if an error occurs
     */
    @Override
    public void setType(ReporterConfig.Type type) throws ConfigException {
        failIfLocked();
        if (type == null) {
            throw new ConfigException("Type not supplied");
        }
        theType = type;
    }

    /**
     * Get the reporter type.
     *
     * @return the type
     */
    @Override
    public ReporterConfig.Type getType() {
        return theType;
    }

    /**
     * Is the reporter enabled.
     *
     * @return true if enabled
     */
    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Enable the reporter.
     *
     * @param enabled the status
     */
    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Get a list of all the reporter properties.
     *
     * @return all the Properties.
     */
    @Override
    public List<PropertyConfig> getProperties() {
        // Returns a copy, so changing the list does not add or remove properties.
        return new ArrayList<PropertyConfig>(theProperties.values());
    }

    /**
     * Get a reporter property by its name.
     *
     * @param name the name of the property
     * @return the property or null if none exists
     */
    @Override
    public PropertyConfig getProperty(String name) {
        // The key must match the trimmed form that setProperty stored.
        return theProperties.get(name);
    }

    /**
     * Set a property - calls {@link #setProperty(String,String,String)}
     * with {@code null} for the type.
     *
     * @param name the name of the property
     * @param value the value of the property
     * @return the record added to the config
     * @throws ConfigException if an error occurs
     */
    @Override
    public PropertyConfig setProperty(String name, String value)
        throws ConfigException {
        return setProperty(name, null, value);
    }

    /**
     * Set a property of this reporter.
     *
     * @param name the name of the property
     * @param type the type of the property
     * @param value the value of the property
     * @return the record added to the config
     * @throws ConfigException if an error occurs
     */
    @Override
    public PropertyConfig setProperty(String name, String type, String value)
        throws ConfigException {
        failIfLocked();
        // Setting an existing name replaces its record. Under LinkedHashMap rules, the replacement
        // keeps the name's original position in the order.
        String propertyName = checkAndTrim("Property name", name);
        PropertyConfig property =
            new PropertyConfigImpl(propertyName, type, value);
        theProperties.put(propertyName, property);
        return property;
    }
}
