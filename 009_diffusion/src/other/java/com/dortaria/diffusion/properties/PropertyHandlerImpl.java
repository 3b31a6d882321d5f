/*
 * Wraps a java.util.Properties object and answers typed lookups over it: strings with a default or
 * a permitted-value check, mandatory strings, booleans, ints, longs, and '&'-separated lists or
 * sets. Every read goes through the single-argument getProperty, which trims the value and treats
 * a blank value as a missing key. A subclass that overrides that method therefore changes what all
 * the other accessors see. setProperty keeps the same rule by removing a key whose value is null
 * or blank. The handler keeps the Properties it is given by reference, so its writes are seen by
 * any other holder of that object.
 */
package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.api.PropertyHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Property-handling base implementation.
 */
public class PropertyHandlerImpl implements PropertyHandler
{

    /**
     * The properties object behind the scenes.
     */
    private Properties        theProperties;


    /**
     * Creates a property-handling object.
     */
    public PropertyHandlerImpl()
    {
        // Passing null means the handler starts with a fresh, empty Properties.
        this(null);
    }


    /**
     * Creates a property-handling object and saves the specified properties if any.
     * @param aProperties the properties to hold
     */
    public PropertyHandlerImpl(Properties aProperties)
    {
        setProperties(aProperties);
    }


    /**
     * Sets the properties.
     * @param aProperties the properties (if null it is set to empty properties).
     */
    protected final void setProperties(Properties aProperties)
    {
        // A null argument is replaced so that later lookups never need a null check on
        // theProperties.
        if (aProperties == null)
        {
            theProperties = new Properties();
        }
        else
        {
            theProperties = aProperties;
        }
    }


    @Override
    public final boolean propertyExists(String aKey)
    {
        // Because getProperty maps blank values to null, a key whose value is only spaces counts
        // as absent.
        return getProperty(aKey) != null;
    }


    @Override
    public String getProperty(String aKey)
    {
        String theProp = theProperties.getProperty(aKey);
        if (theProp != null)
        {
            // Trimming comes first, so "  8080 " is returned as "8080", and "   " becomes empty
            // and is then reported as null.
            theProp = theProp.trim();
            if (theProp.length() == 0)
            {
                theProp = null;
            }
        }
        return theProp;
    }


    @Override
    public final String getProperty(String aKey, String aDefaultValue)
    {
        String theProp = getProperty(aKey);
        if (theProp == null)
        {
            theProp = aDefaultValue;
        }
        return theProp;
    }


    @Override
    public final String getProperty(String aKey, String aDefaultValue, String... aValues) throws PropertyException
    {
        // With no permitted values, nothing is validated and this behaves like the two-argument
        // form.
        if ((aValues == null) || (aValues.length == 0))
        {
            return getProperty(aKey, aDefaultValue);
        }
        String theProp = getProperty(aKey);
        if (theProp == null)
        {
            // The default is returned as given and is not checked against aValues.
            return aDefaultValue;
        }
        for (String theValue : aValues)
        {
            // Matching ignores case and returns the configured text, not the permitted entry: with
            // values ("retry","close"), a stored "RETRY" comes back as "RETRY".
            if (theProp.equalsIgnoreCase(theValue))
            {
                return theProp;
            }
        }
        // The message names the key, the rejected value and each permitted value, quoted and
        // separated by commas, for example 'a','b'.
        StringBuilder theBuf = new StringBuilder();
        theBuf.append("Property '");
        theBuf.append(aKey);
        theBuf.append("' value '");
        theBuf.append(theProp);
        theBuf.append("' is not one of the permitted values - ");
        boolean theDelim = false;
        for (String theValue : aValues)
        {
            if (theDelim)
            {
                theBuf.append(",");
            }
            else
            {
                theDelim = true;
            }
            theBuf.append("'");
            theBuf.append(theValue);
            theBuf.append("'");
        }
        throw new PropertyException(theBuf.toString());
    }


    @Override
    public final String getMandatoryProperty(String aKey) throws PropertyException
    {
        String theProp = getProperty(aKey);
        if (theProp == null)
        {
            // A key with a blank value is reported here as not declared.
            throw new PropertyException("Mandatory property " + aKey + " is not declared");
        }
        return theProp;
    }


    @Override
    public final void setProperty(String aKey, String aProperty)
    {
        String theProperty = aProperty;
        // A null or blank value removes the key rather than being stored, which matches the rule
        // in getProperty that blank reads as absent.
        if (theProperty != null)
        {
            theProperty = theProperty.trim();
            if (theProperty.length() == 0)
            {
                theProperty = null;
            }
        }
        if (theProperty == null)
        {
            theProperties.remove(aKey);
        }
        else
        {
            theProperties.setProperty(aKey, theProperty);
        }
    }


    @Override
    public final boolean getBooleanProperty(String aKey)
    {
        // The Boolean(String) constructor yields true only for "true" in any letter case; a
        // missing key, "yes" or "1" all give false.
        return new Boolean(getProperty(aKey)).booleanValue();
    }


    @Override
    public final int getIntegerProperty(String anIntegerPropName) throws PropertyException
    {
        String theValue = getProperty(anIntegerPropName);
        if (theValue != null)
        {
            try
            {
                // Out-of-range text such as "2147483648" fails to parse and is reported as not a
                // valid integer.
                return Integer.parseInt(theValue);
            }
            catch (Exception ex)
            {
                // just fall down and throw ...
            }
            throw new PropertyException("Property " + anIntegerPropName + " value '" + theValue + "' is not a valid integer");
        }
        // Unlike the two-argument form, a missing or blank key is an error here.
        throw new PropertyException("Property " + anIntegerPropName + " does not exist");
    }


    @Override
    public final int getIntegerProperty(String anIntegerPropName, int aDefaultValue) throws PropertyException
    {
        String theValue = getProperty(anIntegerPropName);
        if (theValue != null)
        {
            try
            {
                return Integer.parseInt(theValue);
            }
            catch (Exception ex)
            {
                // just fall down and throw ...
            }
            throw new PropertyException("Property " + anIntegerPropName + " value '" + theValue + "' is not a valid integer");
        }

        // Only an absent or blank value falls back to the default; a present but malformed value
        // still throws.
        return aDefaultValue;
    }


    @Override
    public final long getLongProperty(String aLongPropName) throws PropertyException
    {
        String theValue = getProperty(aLongPropName);
        if (theValue != null)
        {
            try
            {
                // Values beyond the long range, or with a decimal point such as "1.5", fall
                // through to the exception below.
                return Long.parseLong(theValue);
            }
            catch (Exception ex)
            {
                // just fall down and throw ...
            }
            throw new PropertyException("Property " + aLongPropName + " value '" + theValue + "' is not a valid long");
        }
        throw new PropertyException("Property " + aLongPropName + " does not exist");
    }


    @Override
    public final long getLongProperty(String aLongPropName, long aDefaultValue) throws PropertyException
    {
        String theValue = getProperty(aLongPropName);
        if (theValue != null)
        {
            try
            {
                return Long.parseLong(theValue);
            }
            catch (Exception ex)
            {
                // just fall down and throw ...
            }
            throw new PropertyException("Property " + aLongPropName + " value '" + theValue + "' is not a valid long");
        }

        return aDefaultValue;
    }


    @Override
    public final List<String> getListProperty(String aListPropName)
    {
        String theProp = getProperty(aListPropName);
        if (theProp != null)
        {
            // The -1 limit keeps trailing empty entries, and the elements are not trimmed one by
            // one: "a& b&" gives ["a", " b", ""]. The list is fixed-size and backed by the split
            // array.
            return Arrays.asList(theProp.split("&", -1));
        }

        // An absent or blank key yields an immutable empty list, never null.
        return Collections.emptyList();
    }


    @Override
    public final Set<String> getSetProperty(String aSetPropertyName)
    {
        // LinkedHashSet drops duplicates and keeps the order in which values first appear: "b&a&b"
        // gives [b, a].
        return new LinkedHashSet<String>(getListProperty(aSetPropertyName));
    }
}
