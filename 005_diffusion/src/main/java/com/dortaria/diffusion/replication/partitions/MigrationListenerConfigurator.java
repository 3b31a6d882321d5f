package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.config.Config;
import com.hazelcast.config.ListenerConfig;
import com.dortaria.diffusion.replication.hazelcast.HazelcastConfigurator;

/**
 * Applies a {@link DelegatingMigrationListener} to the Hazelcast
 * instance configuration.
 *
 */
public final class MigrationListenerConfigurator
        implements HazelcastConfigurator {

    private final DelegatingMigrationListener listener;

    /**
     * Constructor.
     *
     * @param listener the listener to register with Hazelcast
     */
    public MigrationListenerConfigurator(
            DelegatingMigrationListener listener) {

        this.listener = listener;
    }

    @Override
    public void configureNode(Config config) {
        // The listener is registered in the node config before the instance exists. Migrations
        // that occur before setListener are buffered by the listener.
        config.getListenerConfigs().add(
                new ListenerConfig()
                    .setImplementation(listener));
    }
}
