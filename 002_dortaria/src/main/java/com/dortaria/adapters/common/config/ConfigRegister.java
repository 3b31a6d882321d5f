package com.dortaria.adapters.common.config;

/**
 * Registers configuration object and returns its schema and state as JSON string.
 */
public interface ConfigRegister {

    /**
     * Used to get schema for configuration.
     *
     * @return Configuration schema
     */
    String getSchema();

    /**
     * Used to get configuration as JSON string.
     *
     * @return Configuration as string.
     */
    String getConfig();
}
