package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.Config;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PropertyConfig;

/**
 * Implementation of {@link PropertyConfig}.
 * 
 */
public final class PropertyConfigImpl extends ConfigImpl implements PropertyConfig {

    /**
     * The parent configuration.
     */
    private final Config            theOwner;

    /**
     * The property's name.
     */
    private final String            theName;

    /**
     * The property's type. 
     */
    private String                  theType = null;

    /**
     * The property's value (in clear-text).
     * Should parse to the specified type
     */
    private String                  theValue = null;

    
    /**
     * Construct a property configuration.
     * 
     * @param owner the parent configuration
     * @param name the property's name
     * @param type the property's' type
     * @param value the property's' value
     * @throws ConfigException on error
     */
    public PropertyConfigImpl(Config owner, String name, String type, String value)
        throws ConfigException {

        theOwner = owner;
        // Only the name is validated. A failing check aborts construction.
        theName = checkAndTrim("Property name", name);
        
        // Type and value are stored as given and may be null. This class does not check that the
        // value parses to the type.
        theType = type;
        theValue = value;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.PropertyConfig#getOwner()
     */
    /** {@inheritDoc} */
    @Override
    public Config getOwner() {
        return theOwner;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.PropertyConfig#getName()
     */
    /** {@inheritDoc} */
    @Override
    public String getName() {
        return theName;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.PropertyConfig#getType()
     */
    /** {@inheritDoc} */
    @Override
	public String getType() {
		return theType;
	}

    /**
     * @see com.dortaria.diffusion
     *      .api.config.PropertyConfig#getValue()
     */
    /** {@inheritDoc} */
    @Override
	public String getValue() {
		return theValue;
	}

}
