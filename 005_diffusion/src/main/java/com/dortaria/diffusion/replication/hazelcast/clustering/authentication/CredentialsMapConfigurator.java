package com.dortaria.diffusion.replication.hazelcast.clustering.authentication;

import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;
import com.dortaria.diffusion.replication.hazelcast.HazelcastConfigurator;

import net.jcip.annotations.Immutable;

/**
 * A node configurator that adds the credentials map to the set of maps to be
 * configured in the same way on every node.
 */
@Immutable
public final class CredentialsMapConfigurator implements HazelcastConfigurator {

    @Override
    public void configureNode(Config config) {
        configureMap(
                config,
                HazelcastClusterPeerCredentialsManager.SERVER_PEER_CREDENTIALS,
                m -> {
                    m.setInMemoryFormat(InMemoryFormat.OBJECT);
                    // Credentials issued by generateCredentials but never checked are dropped
                    // after 30 seconds, so a peer must present them within that window.
                    m.setTimeToLiveSeconds(30); // 30 seconds max lifetime
                });
    }

}
