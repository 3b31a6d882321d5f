package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PropertyConfig;

import net.jcip.annotations.Immutable;

/**
 * Property configuration for Diffusion.
 */
@Immutable
public final class PropertyConfigImpl extends ConfigImpl implements PropertyConfig {

    private final String theName;
    private final String theType;
    private final String theValue;

    /**
     * Construct property configuration with a name.
     *
     * @param name The property name
     * @param type The property type
     * @param value The property value
     * @throws ConfigException If the name is null or empty
     */
    public PropertyConfigImpl(String name, String type, String value)
        throws ConfigException {

        // Only the name is validated and trimmed. Type and value are kept exactly as given and may
        // be null.
        theName = checkAndTrim("Property name", name);
        theType = type;
        theValue = value;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getType() {
        return theType;
    }

    @Override
    public String getValue() {
        return theValue;
    }
}
