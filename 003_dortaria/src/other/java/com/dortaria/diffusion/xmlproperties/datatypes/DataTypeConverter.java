package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.security.CryptoFactory;

/**
 * Helper class which converts 'string' values from xmlProperties into values of the correct Diffusion datatype.
 */
enum DataTypeConverter {
    /**
     * All adapters use this one instance, so they share a single XmlEnvProperties.
     */
    INSTANCE;

    /**
     * The special prefix which indicates that the property value is obfuscated and needs to be decrypted before
     * being used.
     */
    private static String OBFUSCATE_PREFIX = "OB:";

    private XmlEnvProperties theEnvProperties = new XmlEnvProperties();

    /**
     * Converts a string to a boolean value. Case is ignored.
     *
     * @param theStringValue a boolean expression
     * @return the boolean value represented by this string
     */
    boolean getBooleanValue(String theStringValue) {
        return Boolean.parseBoolean(resolveProperty(theStringValue));
    }

    /**
     * Converts a string to a string value.
     *
     * @param theStringValue a string
     * @return The string itself
     */
    String getStringValue(String theStringValue) {
        return resolveProperty(theStringValue);
    }

    /**
     * Converts a string to a int value.
     *
     * @param theStringValue a String
     * @return The int representation of this String
     */
    int getIntValue(String theStringValue) {
        return Integer.parseInt(resolveProperty(theStringValue));
    }

    /**
     * Converts a string to a long value.
     *
     * @param theStringValue a String
     * @return The long representation of this String
     */
    long getLongValue(String theStringValue) {
        return Long.parseLong(resolveProperty(theStringValue));
    }

    /**
     * Converts a string to a double value.
     *
     * @param theStringValue a String
     * @return The double representation of this String
     */
    double getDoubleValue(String theStringValue) {
        return Double.parseDouble(resolveProperty(theStringValue));
    }

    /**
     * Converts a percentage string, optionally ending in %, to an int.
     *
     * @param theStringValue a String
     * @return The int representation of this String
     */
    int getPercentageValue(String theStringValue) {
        String percent = resolveProperty(theStringValue);
        if (percent.endsWith("%")) {
            percent = percent.substring(0, percent.length() - 1);
        }
        // Only one trailing % is removed, so "50%" and "50" both give 50.
        return Integer.parseInt(percent);
    }

    /**
     * Checks if the value from xml starts with OB: then decrypts the value.  Then checks if the value from xml
     * matches any variables from env.xml and resolves those.
     *
     * @param theStringValue a String want to resolve properties
     * @return null - if the input value is null
     *         or null - if the string value is of zero length
     *         or return the resolved value
     */
    private String resolveProperty(String theStringValue) {
        String value;
        if (theStringValue != null ) {
            if(theStringValue.startsWith(OBFUSCATE_PREFIX)) {
                // substring(3) drops the OB: prefix. Decryption runs before variable resolution,
                // so a decrypted value may itself contain {name} variables.
                value = CryptoFactory.decryptKey(theStringValue.substring(3));
            } else {
                value = theStringValue;
            }
            // An empty value becomes null, including one that decrypts to empty. The int, long and
            // double getters then throw when they parse it.
            if(value.length()==0) {
                return null;
            }
            return theEnvProperties.resolveValue(value);
        } else {
            // Null input is returned unchanged and is never looked up in Env.
            return theStringValue;
        }

    }
}
