package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.api.PropertyHandler;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.security.CryptoFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** This class implements default handling of a properties files.
  * The class implements several variations of public methods
  * for accessing the properties. The Properties instance to be accessed
  * is supplied at construction or by a subclass.
  * The Properties instance is non-static so subclasses can extend this.
  */
public class PropertyHandlerImpl implements PropertyHandler
{
    /** A reference to the Properties instance to be accessed.
      * The constructor is mandated to initialise an instance.
      */
    private Properties theProperties;

    /** Create the properties handler with an empty Properties instance.
      */
    public PropertyHandlerImpl()
    {
        // Null makes setProperties create an empty Properties.
        this(null);
    }

    /** Sets the instance of Properties reference.
     *
     * @param properties is the instance of Properties to reference.
     */
    public PropertyHandlerImpl(Properties properties)
    {
        setProperties(properties);
    }

    /** Set the Properties instance to use. Intended for subclass usage
      * only.
      *
      * @param properties is the properties instance to reference.
      */
    protected final void setProperties(Properties properties)
    {
        // After this, theProperties is never null, so no accessor needs to check it.
        if (properties == null) {
            theProperties = new Properties();
        }
        else {
            // The given instance is used as is, not copied. Changes made through setProperty are
            // visible to its other holders, and theirs are visible here.
            theProperties = properties;
        }
    }

    /** Simple interface to query whether a property exists without being forced to
      * retrieve the value.
      * See {@link PropertyHandler#propertyExists(String)}.
      */
    @Override
    public final boolean propertyExists(String key)
    {
        // Goes through getProperty, so a blank value counts as absent, and a dynamic subclass may
        // reload first.
        return getProperty(key) != null;
    }

    /** Get the mapping of the value of the given key. This method
      * is the only place that a given key to value conversion is made.
      *
      * Note: It expects the value to be prefixed by OB: if it was obfuscated.
      *
      * @param key is the property key.
      * @return the string value of the key.
      */
    @Override
    public String getProperty(String key)
    {
        String value = theProperties.getProperty(key);
        if (value != null) {
            // The prefix test runs on the raw value, before trimming. The text returned by
            // CryptoFactory.decryptKey is then trimmed like any other value.
            if (value.startsWith(OBFUSCATE_PREFIX)) {
                value = value.substring(OBFUSCATE_PREFIX.length());
                value = CryptoFactory.decryptKey(value);
            }
            value = value.trim();
            // Empty or whitespace-only values are reported as null, so "key=" in a file behaves
            // like a missing key.
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getProperty(String, String)}.
      */
    @Override
    public final String getProperty(String key, String defaultValue)
    {
        // Note: Do not use System.getProperty(arg, defaultvalue)
        String value = getProperty(key);
        // Also applies when the stored value is blank.
        if (value == null) value = defaultValue;
        return value;
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getProperty(String, String, String...)}.
      */
    @Override
    public final String getProperty(String key, String defaultValue, String... allowedValues)
            throws PropertyException
    {
        // With no allowed values listed, any value is accepted.
        if (allowedValues == null || allowedValues.length == 0) {
            return getProperty(key, defaultValue);
        }
        String value = getProperty(key);
        // A missing value returns defaultValue without checking it against the allowed list.
        if (value == null) return defaultValue;

        for (String allowedValue : allowedValues)
        {
            // Matching ignores case and returns the value as stored. For example, "yes" against
            // "YES" returns "yes".
            if (value.equalsIgnoreCase(allowedValue)) return value;
        }
        StringBuilder sb = new StringBuilder("Property '");
        sb.append(key);
        sb.append("' value '");
        sb.append(value);
        sb.append("' is not one of the permitted values - ");
        boolean delimiter = false;
        for (String allowedValue: allowedValues)
        {
            // Builds a list such as 'a','b'.
            if (delimiter) sb.append(","); else delimiter = true;
            sb.append("'");
            sb.append(allowedValue);
            sb.append("'");
        }
        throw new PropertyException(sb.toString());
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getMandatoryProperty(String)}.
      */
    @Override
    public final String getMandatoryProperty(String key) throws PropertyException
    {
        String value = getProperty(key);
        if (value == null) throw new PropertyException("Mandatory property " + key + " is not declared");
        return value;
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#setProperty(String, String)}.
      */
    @Override
    public final void setProperty(String key, String value)
    {
        // Trimmed before storing. An empty or blank value removes the key instead of storing it.
        String newValue = value;
        if (newValue != null) {
            newValue = newValue.trim();
            if (newValue.length() == 0) {
                newValue = null;
            }
        }

        if (newValue == null) {
            theProperties.remove(key);
        }
        else {
            theProperties.setProperty(key, newValue);
        }
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getBooleanProperty(String)}.
      */
    @Override
    public final boolean getBooleanProperty(String key)
    {
        // A missing key gives false. Only "true", in any case, gives true.
        return Boolean.parseBoolean(getProperty(key));
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getDoubleProperty(String)}.
      */
    @Override
    public final double getDoubleProperty(String key) throws PropertyException
    {
        String value = getProperty(key);
        if (value == null) throw new PropertyException("Property " + key + " does not exist");

        try
        {
            return Double.parseDouble(value);
        }
        catch (Exception ex)
        {
            throw new PropertyException("Property " + key + " value '" + value + "' is not a valid double");
        }
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getIntegerProperty(String)}.
      */
    @Override
    public final int getIntegerProperty(String key) throws PropertyException
    {
        String value = getProperty(key);
        if (value == null) throw new PropertyException("Property " + key + " does not exist");

        try
        {
            // Out-of-range text such as "3000000000" fails here and is reported as not a valid
            // integer.
            return Integer.parseInt(value);
        }
        catch (Exception ex)
        {
            throw new PropertyException("Property " + key + " value '" + value + "' is not a valid integer");
        }
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getIntegerProperty(String, int)}.
      */
    @Override
    public final int getIntegerProperty(String key, int defaultValue) throws PropertyException
    {
        String value = getProperty(key);
        // The default is used only when the value is absent or blank; a malformed value still
        // throws.
        if (value == null) return defaultValue;

        try
        {
            return Integer.parseInt(value);
        }
        catch (Exception ex)
        {
            throw new PropertyException("Property " + key + " value '" + value + "' is not a valid integer");
        }
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getLongProperty(String)}.
      */
    @Override
    public final long getLongProperty(String key) throws PropertyException
    {
        String value = getProperty(key);
        if (value == null) throw new PropertyException("Property " + key + " does not exist");

        try
        {
            return Long.parseLong(value);
        }
        catch (Exception ex)
        {
            throw new PropertyException("Property " + key + " value '" + value + "' is not a valid long");
        }
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getLongProperty(String, long)}.
      */
    @Override
    public final long getLongProperty(String key, long defaultValue) throws PropertyException
    {
        String value = getProperty(key);
        if (value == null) return defaultValue;

        try
        {
            return Long.parseLong(value);
        }
        catch (Exception ex)
        {
            throw new PropertyException("Property " + key + " value '" + value + "' is not a valid long");
        }
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getListProperty(String)}.
      */
    @Override
    public final List<String> getListProperty(String key)
    {
        String value = getProperty(key);
        if (value != null) {
            // Limit -1 keeps trailing empty items, so "a&&b&" gives four items: "a", "", "b", "".
            // The returned list is fixed-size.
            return Arrays.asList(value.split("&", -1));
        }
        else {
            // Immutable empty list; callers must not add to it.
            return Collections.emptyList();
        }
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getSetProperty(String)}.
      */
    @Override
    public final Set<String> getSetProperty(String key)
    {
        // Maintain property order
        return new LinkedHashSet<String>(getListProperty(key));
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getBytesProperty(String)}.
      */
    @Override
    public int getBytesProperty(String key) throws PropertyException
    {
        try
        {
            // A missing key throws from getMandatoryProperty. Conversion errors are rewrapped with
            // only the original message.
            return Utils.byteNumberConverter(getMandatoryProperty(key));
        }
        catch (APIException e)
        {
            throw new PropertyException(e.getLocalizedMessage());
        }
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getBytesProperty(String, int)}.
      */
    @Override
    public int getBytesProperty(String key, int defaultValue) throws PropertyException
    {
        // A blank value counts as absent and gives the default. A present but malformed value
        // still throws.
        if (propertyExists(key))
        {
            return getBytesProperty(key);
        }

        return defaultValue;
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getMillisProperty(String)}.
      */
    @Override
    public long getMillisProperty(String key) throws PropertyException
    {
        try
        {
            return Utils.millisNumberConverter(getMandatoryProperty(key));
        }
        catch (APIException e)
        {
            throw new PropertyException(e.getLocalizedMessage());
        }
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#getMillisProperty(String, long)}.
      */
    @Override
    public long getMillisProperty(String key, long defaultValue) throws PropertyException
    {
        // Same rule as getBytesProperty: blank gives the default, and malformed throws.
        if (propertyExists(key))
        {
            return getMillisProperty(key);
        }

        return defaultValue;
    }

    /** {@inheritDoc}
      * See {@link PropertyHandler#hasProperties}.
      */
    @Override
    public boolean hasProperties()
    {
        // True if any key is held, even when every value is blank and getProperty would report
        // each one as null.
        return !theProperties.isEmpty();
    }

    // String Constants
    private static final String OBFUSCATE_PREFIX = "OB:";
}
