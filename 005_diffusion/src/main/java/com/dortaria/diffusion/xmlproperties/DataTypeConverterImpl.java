package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.configuration.ConfigurationObfuscator;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.xmlproperties.datatypes.DataTypeConverter;
import com.dortaria.diffusion.xmlproperties.env.Env;
import com.dortaria.diffusion.xmlproperties.env.Property;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Performs conversions for primitives from string to the
 * more specific type. 
 *
 * Tokens enclosed in braces are replaced by the value of the
 * environment property of that name. An exception is thrown
 * if a referenced property cannot be resolved.
 */
@Immutable

final class DataTypeConverterImpl implements DataTypeConverter {    

    private static final Logger LOG =
        I18nLogger.getLogger(DataTypeConverterImpl.class);
  
    private static final String OPEN_DELIMITER = "{";
    private static final String CLOSE_DELIMITER = "}";

    // maps the property name to the value at startup
    private final Map<String, String> propertiesMap;

    /**
     * Defaults this value converter to have no
     * environment-property mappings.
     */
    /* package */ DataTypeConverterImpl() {
        // With an empty map, any braced token in a value fails lookup and throws
        // IllegalArgumentException.
        this.propertiesMap = Collections.emptyMap();
    }

    /**
     * @param env the env.xml configuration object model
     */
    /* package */ DataTypeConverterImpl(
        final Env env) {
        // If env lists a property name twice, the later value replaces the earlier one.
        this.propertiesMap = new HashMap<>();
        for (Property property : env.getProperties()) {
            this.propertiesMap.put(property.getName(), property.getValue());
        }
    }

    @Override
    public boolean getBooleanValue(String value) {
        // Null or empty input resolves to null, and Boolean.parseBoolean gives false for null.
        return Boolean.parseBoolean(resolveProperty(value));
    }

    @Override
    public String getStringValue(String value) {
        return resolveProperty(value);
    }

    @Override
    public int getIntValue(String value) {
        // Null or empty input resolves to null, and Integer.parseInt then throws
        // NumberFormatException.
        return Integer.parseInt(resolveProperty(value));
    }

    @Override
    public long getLongValue(String value) {
        return Long.parseLong(resolveProperty(value));
    }

    @Override
    public double getDoubleValue(String value) {
        return Double.parseDouble(resolveProperty(value));
    }

    @Override
    public int getPercentageValue(String value) {
        String resolved = resolveProperty(value);
        // Accepts both "75%" and "75". Only one trailing percent sign is removed, so "75%" gives
        // 75.
        if (resolved != null && resolved.endsWith("%")) {
            resolved = resolved.substring(0, resolved.length() - 1);
        }
        return Integer.parseInt(resolved);
    }

    @Override
    public TimeUnit getTimeUnitValue(String value) {
        // Lets singular unit names match TimeUnit constants: "second" becomes "SECONDS".
        // Upper-casing with the English locale keeps the result independent of the default locale.
        if (value.endsWith("s") == false) {
            value = value.concat("s");
        }
        return TimeUnit.valueOf(value.toUpperCase(Locale.ENGLISH));
    }

    /**
     * @param value the input value
     * @return the processed value
     */
    private String resolveProperty(String value) {
        if (value == null) {
            return null;
        }
        if (value.isEmpty()) {
            return null;
        }
        return resolveValue(value);
    }

    /**
     * Looks for the String OPEN_DELIMITER, which if it is found
     * is closed by the CLOSE_DELIMITER, and the property name
     * between the open and close is looked up in the map. If
     * either delimiter is not found, the value is deobfuscated and
     * used as the result. If the map doesn't contain the name, an
     * exception is thrown. Once the name is found the delimited
     * token is replaced by the deobfuscated property value, and the
     * resulting string is recursively processed.
     *
     * @param s the String to be processed
     * @return the translated value
     */
    private String resolveValue(
        final String s) {

        // look for the first occurrence of the opening delimeter
        int startPos = s.indexOf(OPEN_DELIMITER);
        if (startPos == -1) {
            return ConfigurationObfuscator.deobfuscate(s);
        }

        // look for the first occurrence of the closing delimeter after the opening one
        int endPos = s.indexOf(CLOSE_DELIMITER, startPos);
        if (endPos == -1) {
            return ConfigurationObfuscator.deobfuscate(s);
        }

        // extract the name from inside the delimeters
        final String envPropertyName =
            s.substring(startPos + 1, endPos).trim();

        // "{}" or "{ }" makes the whole value null after a warning, rather than throwing.
        if (envPropertyName.isEmpty()) {
            LOG.warn("XMLPROPERTIES_ENV_SYNTAX_ERROR", s);
            return null;
        }

        // look up the name to get its canonical value
        final String envPropertyValue =
            this.propertiesMap.get(envPropertyName);

        if (envPropertyValue == null) {
            throw new IllegalArgumentException(
                "Missing environment definition "
                    + "for token " + envPropertyName
                    + " in context: "
                    + s);
        }

        // replace the {name} token with its actual text from the map
        StringBuilder builder = new StringBuilder(s);
        // Replaces the open brace through the close brace inclusive. For example, "{port}0" with
        // port mapped to "8" becomes "80". The result is scanned again, so a substituted value
        // that holds a token is expanded too.
        builder.replace(
            startPos,
            endPos + 1,
            ConfigurationObfuscator.deobfuscate(envPropertyValue));

        // lather... rinse... repeat...
        return resolveValue(builder.toString());
    }
}
