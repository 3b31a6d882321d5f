/*
 * Converts configuration strings to typed values after resolving {name} tokens against properties
 * taken from an Env configuration. Each typed getter except getTimeUnitValue goes through
 * resolveProperty, which first decrypts an OB:-prefixed value through CryptoFactory and then has
 * resolveValue substitute tokens until none are left, before a standard parse. The name-to-value
 * map is filled once at construction and only read afterwards.
 */
package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.security.CryptoFactory;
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
import org.slf4j.LoggerFactory;

/**
 * A typesafe converter of string to a given type.
 */
@Immutable
final class DataTypeConverterImpl implements DataTypeConverter {

    private static final Logger LOG = LoggerFactory.getLogger(DataTypeConverterImpl.class);
    private static final String OBFUSCATE_PREFIX = "OB:";
    private static final String OPEN_DELIMITER = "{";
    private static final String CLOSE_DELIMITER = "}";

    /**
     * Maps token name to replacement value; it is empty when built without an Env, so any token
     * then fails to resolve.
     */
    private final Map<String,String> propertiesMap;

    public DataTypeConverterImpl() {
        this.propertiesMap = Collections.emptyMap();
    }
    
    /**
     * Constructor.
     */
    public DataTypeConverterImpl(Env env) {
    	this.propertiesMap = new HashMap<>();
    	for (Property property : env.getProperties()) {
			// A later property with the same name overwrites an earlier one.
			propertiesMap.put(property.getName(), property.getValue());
		}
	}
    
    @Override
    public boolean getBooleanValue(final String value) {
        return Boolean.parseBoolean(resolveProperty(value));
    }

    @Override
    public String getStringValue(final String value) {
        return resolveProperty(value);
    }

    @Override
    public int getIntValue(final String value) {
        return Integer.parseInt(resolveProperty(value));
    }

    @Override
    public long getLongValue(final String value) {
        return Long.parseLong(resolveProperty(value));
    }

    @Override
    public double getDoubleValue(final String value) {
        return Double.parseDouble(resolveProperty(value));
    }

    @Override
    public int getPercentageValue(final String value) {
        // The trailing percent sign is optional: "75%" and "75" both give 75.
        String property = resolveProperty(value);
        if (property != null && property.endsWith("%")) {
            property = property.substring(0, property.length() - 1);
        }

        return Integer.parseInt(property);
    }

    @Override
    public TimeUnit getTimeUnitValue(final String value) {
        // Uses the raw value with no token resolution; "second" becomes "seconds" and then
        // SECONDS, while already-plural names are only upper-cased.
        String canonizedValue = value;
        if (!canonizedValue.endsWith("s")) {
            // TimeUnit constant names are plural
            canonizedValue = canonizedValue.concat("s");
        }

        return TimeUnit.valueOf(canonizedValue.toUpperCase(Locale.ENGLISH));
    }

    private String resolveProperty(String value) {
        if (value == null) {
            return null;
        }

        // Null or empty input resolves to null, so getBooleanValue then returns false and
        // getIntValue throws NumberFormatException.
        if (value.isEmpty()) {
            return null;
        }

        if (value.startsWith(OBFUSCATE_PREFIX)) {
            final String obfuscatedValue =
                    value.substring(OBFUSCATE_PREFIX.length());

            // Decryption runs first, so the decrypted text may itself contain tokens to resolve.
            value = resolveValue(CryptoFactory.decryptKey(obfuscatedValue));
        } else {
            value = resolveValue(value);
        }

        return value;
    }

    private String resolveValue(String value) {
        // Each call handles only the first token and then recurses; for "{port}" with port mapped
        // to 8080, startPos is 0, endPos 5, the name is "port", characters 0 to 5 are replaced,
        // giving "8080".
        final int startPos = value.indexOf(OPEN_DELIMITER);

        // Done. We could not find anymore tokens to replace
        if (startPos == -1) {
            return value;
        }

        final int endPos = value.indexOf(CLOSE_DELIMITER, startPos);

        if ((endPos == -1) || (endPos < startPos)) {
            // Done. Could not find the closing delimiter.
            return value;
        }

        String envPropertyName = value.substring(startPos + 1, endPos).trim();

        if (envPropertyName.isEmpty()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("XMLPROPERTIES_ENV_SYNTAX_ERROR"), value);
            }

            // An empty token such as "{ }" turns the whole value into null, not just the token.
            return null;
        }

        String envPropertyValue = propertiesMap.get(envPropertyName);

        if (envPropertyValue == null) {
            // An unknown token name is treated as an error rather than being left in place.
            throw new NullPointerException(
                "Missing property for token: " + value);
        }

        final StringBuilder builder = new StringBuilder(value);

        // replace the whole token, delimiters included, with the property value
        builder.replace(startPos, endPos + 1, envPropertyValue);

        // The rescan starts from the beginning, so tokens inside a substituted value are expanded
        // as well.
        return resolveValue(builder.toString());
    }
}
