package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.replication.DisabledMasterService;
import com.dortaria.diffusion.replication.DisabledSessionReplicationService;
import com.dortaria.diffusion.replication.DisabledTopicReplicationService;
import com.dortaria.diffusion.replication.MasterService;
import com.dortaria.diffusion.replication.ReplicationProvider;
import com.dortaria.diffusion.replication.SessionReplicationService;
import com.dortaria.diffusion.replication.TopicReplicationService;
import com.dortaria.diffusion.replication.TopicSelectionEvent;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides the hazelcast service components needed.
 */
public final class HazelcastReplicationProvider implements ReplicationProvider {

    /**
     * An AtomicReference because shutdown is not synchronized and may clear this while getHz runs.
     */
    private final AtomicReference<HazelcastInstance> hz = new AtomicReference<HazelcastInstance>();
    private final ReplicationConfig replicationConfig;
    private final SerialisationContext serialisationContext;
    /**
     * The three services are created lazily by the synchronized getters and never replaced once
     * set.
     */
    private SessionReplicationService sessionReplicationService;
    private TopicReplicationService topicReplicationService;
    private MasterService masterService;

    /**
     * Construct a hazelcast replication provider based on the configuration
     * that has been provided.
     * @param replicationConfig The replication configuration data.
     * @param serialisationContext The serialisation context to use.
     */
    public HazelcastReplicationProvider(final ReplicationConfig replicationConfig, final SerialisationContext serialisationContext) {
        this.replicationConfig = replicationConfig;
        this.serialisationContext = serialisationContext;
    }

    /**
     * Get hold of the session replication service instance.
     * @return the SessionReplicationService
     */
    @Override
    public synchronized SessionReplicationService getSessionReplicationService() {
        // The first call decides which service is used; later config changes do not affect the
        // cached one.
        if(sessionReplicationService == null) {
            if(sessionReplicationEnabled()) {
                sessionReplicationService = new HzSessionReplicationService(getHz());
            } else {
                sessionReplicationService = new DisabledSessionReplicationService();
            }
        }

        return sessionReplicationService;
    }

    /**
     * Get hold of the topic replication service instance.
     * @return The TopicReplicationService.
     */
    @Override
    public synchronized TopicReplicationService getTopicReplicationService() {
        if(topicReplicationService == null) {
            if(topicReplicationEnabled()) {
                topicReplicationService = new HzTopicReplicationService(getHz());
            } else {
                topicReplicationService = new DisabledTopicReplicationService();
            }
        }

        return topicReplicationService;
    }

    /**
     * Get hold of the master service instance.
     * @return the MasterService.
     */
    @Override
    public synchronized MasterService getMasterService() {
        if(masterService == null) {
            // The master service depends only on the overall switch and needs a config for the
            // server name, not on the session or topic settings.
            if(replicationConfig != null && replicationEnabled()) {
                HzMasterService service =
                        new HzMasterService(getHz(), replicationConfig.getServer().getServerName());
                // This server is in the cluster map and has made one attempt at mastery before the
                // membership listener is added.
                service.addSelfToCluster();
                service.addListenerForCluster();
                masterService = service;
            } else {
                masterService = new DisabledMasterService();
            }
        }

        return masterService;
    }

    /**
     * Triggers the provider to gracefully shutdown any resources.
     */
    @Override
    public void shutdown() {
        // getAndSet(null) means only one caller shuts the instance down; later calls do nothing. A
        // later getHz call would build a new instance.
        HazelcastInstance instance = hz.getAndSet(null);
        if(instance != null) {
            instance.shutdown();
        }
    }

    /**
     * Build the hazelcast instance that will be used by all of the
     * services in this replication provider.
     *
     * @return
     *          The constructed hazelcast instance.
     */
    HazelcastInstance getHz() {
        HazelcastInstance instance = hz.get();
        if(instance == null) {
            // Starts from Hazelcast's usual XML configuration lookup, then adds Diffusion settings
            // on top.
            Config cfg = new XmlConfigBuilder().build();
            // Uses this class's loader so Hazelcast can load the Diffusion types it has to
            // deserialise.
            cfg.setClassLoader(this.getClass().getClassLoader());
            attachSeralisers(cfg);

            // When set, the system property "hazelcast.group" overrides the group name from the
            // XML; members join only others with the same group.
            String group = System.getProperty("hazelcast.group");
            if(group != null) {
                GroupConfig groupCfg = cfg.getGroupConfig();
                groupCfg.setName(group);
            }

            // Two threads may both see null and each build an instance; only the one that wins
            // compareAndSet is stored, and the other caller gets the stored one.
            HazelcastInstance newInstance = Hazelcast.newHazelcastInstance(cfg);
            if(hz.compareAndSet(null, newInstance)) {
                return newInstance;
            }
            return hz.get();
        }
        return instance;
    }

    /**
     * Attach the given hazelcast serialisers to the configuration object
     * that is provided.
     *
     * @param cfg The config data structure to add the serialisers to.
     */
    private void attachSeralisers(final Config cfg) {
        // Type ids 1 to 4 must stay distinct and match on every member, or peers cannot read each
        // other's values.
        SerializerConfig sessionIdSerialiserConfig = createSerialiserConfig(SessionId.class, 1);
        SerializerConfig clientInfoSerialiserConfig = createSerialiserConfig(ClientInfo.class, 2);
        SerializerConfig topicSelectionEventSerialiserConfig = createSerialiserConfig(TopicSelectionEvent.class, 3);
        SerializerConfig topicDetailsSerialiserConfig = createSerialiserConfig(TopicDetails.class, 4);

        cfg.getSerializationConfig()
            .addSerializerConfig(sessionIdSerialiserConfig)
            .addSerializerConfig(clientInfoSerialiserConfig)
            .addSerializerConfig(topicSelectionEventSerialiserConfig)
            .addSerializerConfig(topicDetailsSerialiserConfig);
    }

    /**
     * Build the appropriate type of hazelcast serialiser.
     * @param type the type that this serialiser will apply to.
     * @param typeId The hazelcast type id that will be assigned to it.
     * @return the serialiser configuration data to be used.
     */
    private SerializerConfig createSerialiserConfig(final Class<?> type, final int typeId) {
        SerializerConfig serialiserConfig = new SerializerConfig()
                                                    .setTypeClass(type)
                                                    .setImplementation(
                                                            new BaseHzSerialiser<>(serialisationContext.serialiserFor(type),
                                                                                     typeId)
                                                                                     );
        return serialiserConfig;
    }

    /*
     * Decide if the session replication service should be enabled or not.
     * @return True if the session replication service should be used.
     */
    private boolean sessionReplicationEnabled() {
        // A null config counts as enabled; otherwise both the overall switch and the session
        // switch must be on.
        if(replicationConfig == null) {
            return true;
        } else {
            return replicationConfig.isEnabled() &&
                    replicationConfig.getSessionReplication().isEnabled();
        }
    }

    /*
     * Decide if the topic replication service should be enabled or not.
     * @return True if the topic replication service should be used.
     */
    private boolean topicReplicationEnabled() {
        // A null config counts as enabled; otherwise both the overall switch and the topic switch
        // must be on.
        if(replicationConfig == null) {
            return true;
        } else {
            return replicationConfig.isEnabled() &&
                    replicationConfig.getTopicReplication().isEnabled();
        }
    }

    /*
     * Decide if replication is enabled or not.
     * @return True if replication is enabled at all.
     */
    private boolean replicationEnabled() {
        // A null config counts as enabled.
        if(replicationConfig == null) {
            return true;
        } else {
            return replicationConfig.isEnabled();
        }
    }
}
