package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Configuration for fanout.
 * @deprecated
 */
@Deprecated
public interface FanOutConfig extends Config {

    /**
     * @param connectionName the name of the connection
     * @param url the url of the connection
     * @return the new config
     * @throws ConfigException if  a config with the same name already exists
     */
    FanOutConnectionConfig addConnection(String connectionName, String url) throws ConfigException;

    /**
     * @param connectionName the name of the connection
     * @return the connection config
     */
    FanOutConnectionConfig getConnection(String connectionName);

    /**
     * @return the connection configs
     */
    List<FanOutConnectionConfig> getConnections();

}
