package com.dortaria.diffusion.api;

import java.util.List;
import java.util.Set;

/**
 * The PropertyHandler interface gives access to configured properties.
 *
 */
public interface PropertyHandler {

    // Utility Method

    /**
     * Check if a named property is defined.
     *
     * @param propertyName
     *            The name of the property to check for.
     * @return If the property name is defined.
     */
    public boolean propertyExists(String propertyName);

    /**
     * Retrieve the property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value.
     */
    public String getProperty(String propertyName);

    /**
     * Retrieve the property value for the named property. If no property is
     * found then the <code>defaultValue</code> is returned.
     *
     * @param propertyName
     *            The name of the property.
     * @param defaultValue
     *            Default value to return if no property is found.
     * @return The property value.
     */
    public String getProperty(String propertyName, String defaultValue);

    /**
     * Retrieve the property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @param defaultValue
     *            Default value to return if no property is found.
     * @param alternativeNames
     *            Further property names.
     * @return The property value.
     * @exception PropertyException
     *                If the property cannot be retrieved.
     */
    public String getProperty(String propertyName, String defaultValue, String... alternativeNames)
            throws PropertyException;

    /**
     * Retrieve the property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value.
     * @exception PropertyException
     *                If no such property can be found.
     */
    public String getMandatoryProperty(String propertyName) throws PropertyException;

    /**
     * Set the property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @param propertyValue
     *            The value of the property.
     */
    public void setProperty(String propertyName, String propertyValue);

    // Accessors

    /**
     * Retrieve the integer property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value as an integer.
     * @exception PropertyException
     *                If the property could not be retrieved as an integer.
     */
    public int getIntegerProperty(String propertyName) throws PropertyException;

    /**
     * Retrieve the integer property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @param defaultValue
     *            The default value to return if no property is defined.
     * @return The property value as an integer.
     * @exception PropertyException
     *                If the property could not be retrieved as an integer.
     */
    public int getIntegerProperty(String propertyName, int defaultValue) throws PropertyException;

    /**
     * Retrieve the long property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value as a long.
     * @exception PropertyException
     *                If the property could not be retrieved as a long.
     */
    public long getLongProperty(String propertyName) throws PropertyException;

    /**
     * Retrieve the double property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value as a double.
     * @exception PropertyException
     *                If the property could not be retrieved as a double.
     */
    public double getDoubleProperty(String propertyName) throws PropertyException;

    /**
     * Retrieve the long property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @param defaultValue
     *            The default value to return if no property is defined.
     * @return The property value as a long.
     * @exception PropertyException
     *                If the property could not be retrieved as a long.
     */
    public long getLongProperty(String propertyName, long defaultValue) throws PropertyException;

    /**
     * Retrieve the list property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value as a list.
     */
    public List<String> getListProperty(String propertyName);

    /**
     * Retrieve the set property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value as a set.
     */
    public Set<String> getSetProperty(String propertyName);

    /**
     * Retrieve the boolean property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value as a boolean.
     */
    public boolean getBooleanProperty(String propertyName);

    /**
     * Retrieve the byte property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value in bytes.
     * @exception PropertyException
     *                If the property could not be retrieved.
     */
    public int getBytesProperty(String propertyName) throws PropertyException;

    /**
     * Retrieve the byte property value for the named property. This version
     * allows for a default value, the default value is in <b>bytes</b>.
     *
     * @param propertyName
     *            The name of the property.
     * @param defaultValue
     *            Default value to return if no property is found, the
     *            <b>bytes</b> value.
     * @return The property value in bytes.
     * @exception PropertyException
     *                If the property could not be retrieved.
     */
    public int getBytesProperty(String propertyName, int defaultValue) throws PropertyException;

    /**
     * Retrieve the millisecond property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @return The property value in milliseconds.
     * @exception PropertyException
     *                If the property could not be retrieved.
     */
    public long getMillisProperty(String propertyName) throws PropertyException;

    /**
     * Retrieve the millisecond property value for the named property.
     *
     * @param propertyName
     *            The name of the property.
     * @param defaultValue
     *            The default value in milliseconds, if no property is found.
     * @return The property value in milliseconds.
     * @exception PropertyException
     *                If the property could not be retrieved.
     */
    public long getMillisProperty(String propertyName, long defaultValue) throws PropertyException;

    /**
     * Check if any properties have been defined.
     *
     * @return <code>true</code> If there are properties defined.
     */
    public boolean hasProperties();

} // PropertyHandler
