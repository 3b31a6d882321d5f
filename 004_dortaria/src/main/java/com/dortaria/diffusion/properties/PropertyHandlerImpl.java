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

/**
 * Base implementation for property handlers.
 *
 */
public class PropertyHandlerImpl implements PropertyHandler {

    /** The properties accessed by this object */
    private Properties theProperties;

    /** Prefix marking an obfuscated property value */
    private static final String OBFUSCATE_PREFIX = "OB:";

    /**
     * Create a new property handler, with no initial properties.
     */
    public PropertyHandlerImpl() {
        // Passing null makes setProperties start from an empty table.
        this(null);
    }

    /**
     * Create a new property handler, with the supplied properties.
     *
     * @param properties The properties to use, or <code>null</code> if none.
     */
    public PropertyHandlerImpl(final Properties properties) {
        setProperties(properties);
    }

    /**
     * Set the properties.
     * @param properties the properties to set or null if none
     */
    protected final void setProperties(final Properties properties) {
        if (properties == null) {
            theProperties = new Properties();
        } else {
            // The caller's object itself is held, not a copy, so later changes made by the caller
            // and changes made through setProperty act on the same table.
            theProperties = properties;
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#propertyExists(java.lang.String)
     */
    @Override
    public final boolean propertyExists(final String name) {
        // A key mapped to whitespace only counts as absent, because getProperty returns null for
        // it.
        return getProperty(name) != null;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String name) {
        String value = theProperties.getProperty(name);
        if (value != null) {
            if (value.startsWith(OBFUSCATE_PREFIX)) {
                value = CryptoFactory.decryptKey(value.substring(3));
            }
            // For example, "  8080 " becomes "8080" and "   " becomes null.
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getProperty(java.lang.String,
     * java.lang.String)
     */
    @Override
    public final String getProperty(final String name, final String def) {
        String ret = getProperty(name);
        if (ret == null) {
            ret = def;
        }

        return ret;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getProperty(java.lang.String,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public final String getProperty(final String name, final String def, final String... values) throws PropertyException {
        if (values == null || values.length == 0) {
            // With no permitted values this behaves the same as the two-argument form.
            return getProperty(name, def);
        }

        String value = getProperty(name);
        if (value == null) {
            // A missing value returns the default without checking it against the permitted list.
            return def;
        }

        for (String testValue : values) {
            // Matching ignores case but returns the stored spelling, so a stored "TRUE" checked
            // against "true" returns "TRUE".
            if (value.equalsIgnoreCase(testValue) == true) {
                return value;
            }
        }

        // For name "mode", value "x" and values "a","b", the message reads: Property 'mode' value
        // 'x' is not one of the permitted values - 'a','b'.
        StringBuilder sb = new StringBuilder(100);
        sb.append("Property '").append(name).append("' value '").append(value).append("' is not one of the permitted values - ");
        // The flag puts a comma before every listed value except the first.
        boolean delimiter = false;
        for (String testValue : values) {
            if (delimiter == true) {
                sb.append(',');
            } else {
                delimiter = true;
            }
            sb.append('\'').append(testValue).append('\'');
        }

        throw new PropertyException(sb.toString());
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getMandatoryProperty(java.lang.String)
     */
    @Override
    public final String getMandatoryProperty(final String name) throws PropertyException {
        String value = getProperty(name);
        if (value == null) {
            throw new PropertyException("Mandatory property " + name + " is not declared");
        }
        return value;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#setProperty(java.lang.String,
     * java.lang.String)
     */
    @Override
    public final void setProperty(final String name, final String value) {
        String valueToSet = value;
        if (valueToSet != null) {
            valueToSet = valueToSet.trim();
            if (valueToSet.length() == 0) {
                valueToSet = null;
            }
        }

        // A null or blank value removes the key instead of being stored, so setProperty(name, "
        // ") acts as a delete.
        if (valueToSet == null) {
            theProperties.remove(name);
        } else {
            theProperties.setProperty(name, valueToSet);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getBooleanProperty(java.lang.String)
     */
    @Override
    public final boolean getBooleanProperty(final String name) {
        // A missing property gives false, since Boolean.parseBoolean(null) is false; only "true"
        // in any letter case gives true.
        return Boolean.parseBoolean(getProperty(name));
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getDoubleProperty(java.lang.String)
     */
    @Override
    public final double getDoubleProperty(final String name) throws PropertyException {
        String value = getProperty(name);
        if (value == null) {
            throw new PropertyException("Property " + name + " does not exist");
        } else {
            double ret;
            // Any parse failure is reported as a PropertyException that includes the offending
            // value.
            try {
                ret = Double.parseDouble(value);
            } catch (Exception ex) {
                throw new PropertyException("Property " + name + " value '" + value + "' is not a valid double");
            }

            return ret;
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getIntegerProperty(java.lang.String)
     */
    @Override
    public final int getIntegerProperty(final String name) throws PropertyException {
        String value = getProperty(name);
        if (value == null) {
            throw new PropertyException("Property " + name + " does not exist");
        } else {
            int ret;
            try {
                // Integer.parseInt rejects decimals such as "1.5" and values beyond int range such
                // as "3000000000".
                ret = Integer.parseInt(value);
            } catch (Exception ex) {
                throw new PropertyException("Property " + name + " value '" + value + "' is not a valid integer");
            }

            return ret;
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getIntegerProperty(java.lang.String, int)
     */
    @Override
    public final int getIntegerProperty(final String name, final int defaultValue) throws PropertyException {
        String value = getProperty(name);
        if (value == null) {
            // The default applies only when the property is absent or blank; a present but
            // malformed value still throws.
            return defaultValue;
        } else {
            int ret;
            try {
                ret = Integer.parseInt(value);
            } catch (Exception ex) {
                throw new PropertyException("Property " + name + " value '" + value + "' is not a valid integer");
            }

            return ret;
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getLongProperty(java.lang.String)
     */
    @Override
    public final long getLongProperty(final String name) throws PropertyException {
        String value = getProperty(name);
        if (value == null) {
            throw new PropertyException("Property " + name + " does not exist");
        } else {
            long ret;
            try {
                // Long.parseLong accepts only whole numbers with an optional sign; a value such as
                // "10ms" throws here.
                ret = Long.parseLong(value);
            } catch (Exception ex) {
                throw new PropertyException("Property " + name + " value '" + value + "' is not a valid long");
            }

            return ret;
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getLongProperty(java.lang.String, long)
     */
    @Override
    public final long getLongProperty(final String name, final long defaultValue) throws PropertyException {
        String value = getProperty(name);
        if (value == null) {
            // As with the int form, the default covers only absence, not a malformed value.
            return defaultValue;
        } else {
            long ret;
            try {
                ret = Long.parseLong(value);
            } catch (Exception ex) {
                throw new PropertyException("Property " + name + " value '" + value + "' is not a valid long");
            }

            return ret;
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getListProperty(java.lang.String)
     */
    @Override
    public final List<String> getListProperty(final String key) {
        String propValue = getProperty(key);
        if (propValue != null) {
            // A limit of -1 keeps trailing empty items, so "a&&b&" yields [a, , b, ]; the list
            // from Arrays.asList has a fixed size.
            String[] items = propValue.split("&", -1);
            return Arrays.asList(items);
        } else {
            // Collections.emptyList returns an immutable list, so callers cannot add to the
            // result.
            return Collections.emptyList();
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getSetProperty(java.lang.String)
     */
    @Override
    public final Set<String> getSetProperty(final String key) {
        // LinkedHashSet drops duplicates and keeps first-seen order, so "b&a&b" yields [b, a].
        return new LinkedHashSet<>(getListProperty(key));
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getBytesProperty(java.lang.String)
     */
    @Override
    public int getBytesProperty(final String key) throws PropertyException {
        try {
            // getMandatoryProperty throws PropertyException when the key is missing; an
            // APIException from the converter is rewrapped with only its localized message.
            return Utils.byteNumberConverter(getMandatoryProperty(key));
        } catch (APIException apix) {
            throw new PropertyException(apix.getLocalizedMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getBytesProperty(java.lang.String, int)
     */
    @Override
    public int getBytesProperty(final String key, final int i) throws PropertyException {
        // The default is returned only when the property is absent or blank; a present value that
        // cannot be converted still throws.
        if (propertyExists(key) == false) {
            return i;
        }
        return getBytesProperty(key);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getMillisProperty(java.lang.String)
     */
    @Override
    public long getMillisProperty(final String key) throws PropertyException {
        try {
            return Utils.millisNumberConverter(getMandatoryProperty(key));
        } catch (APIException apix) {
            throw new PropertyException(apix.getLocalizedMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#getMillisProperty(java.lang.String, long)
     */
    @Override
    public long getMillisProperty(final String key, final long l) throws PropertyException {
        // Same rule as the bytes form: absence gives the supplied default, anything present is
        // converted or rejected.
        if (propertyExists(key) == false) {
            return l;
        }
        return getMillisProperty(key);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.PropertyHandler#hasProperties()
     */
    @Override
    public boolean hasProperties() {
        // Raw entries are counted, so a table holding only blank values still returns true even
        // though getProperty returns null for each of them.
        return theProperties.isEmpty() ? false : true;
    }
}
