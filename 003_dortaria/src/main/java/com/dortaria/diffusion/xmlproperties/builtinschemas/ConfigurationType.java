package com.dortaria.diffusion.xmlproperties.builtinschemas;

/**
 * Interface for configuration types.
 *
 */
public interface ConfigurationType {

    /**
     * Get the name of the configuration type.
     */
    String getName();

    /**
     * Get the schema as a string.
     */
    String getSchemaText();
}
