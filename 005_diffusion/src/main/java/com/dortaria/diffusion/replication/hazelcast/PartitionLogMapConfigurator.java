/*
 * Registers node settings for the partition log map: values are held as deserialized objects, and
 * split-brain merges are resolved by PartitionLogMergePolicy.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;
import com.dortaria.diffusion.replication.topic.log.PartitionLogMergePolicy;

/**
 * Configurator for the partition log map.
 *
 */
public final class PartitionLogMapConfigurator implements HazelcastConfigurator {

    @Override
    public void configureNode(Config config) {
        configureMap(config, "df.hz.partitionlogs", mapConfig -> {
            mapConfig.setInMemoryFormat(InMemoryFormat.OBJECT);

            // The merge policy is given by class name, so Hazelcast creates the instance itself on
            // each member.
            mapConfig
                .getMergePolicyConfig()
                .setPolicy(PartitionLogMergePolicy.class.getName());
        });
    }
}
