package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;

import java.util.function.Consumer;

/**
 * Contributes to the configuration of the server's Hazelcast node before
 * the node is started.
 */
public interface HazelcastConfigurator {

    /**
     * Applies this configurator's part of the node configuration.
     *
     * @param config the node configuration
     */
    void configureNode(Config config);

    /**
     * Configures the map of the given name, which is created in the
     * configuration if it is not there yet.
     *
     * @param config the node configuration
     * @param mapName the map name
     * @param configurer applies the settings to the map configuration
     */
    default void configureMap(Config config, String mapName, Consumer<MapConfig> configurer) {
        configurer.accept(config.getMapConfig(mapName));
    }
}
