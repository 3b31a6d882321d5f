/*
 * Builds the client details and session data serialisers once, then registers them in the
 * Hazelcast configuration under fixed type ids. The serialisers of the types that carry them and
 * those of the routing and lock types are registered the same way. Ids 1 to 7 come first, then 24
 * and 25 and 28 to 32, leaving 8 to 23, 26 and 27 to PartitionLogSerialisersConfigurator.
 * configureNode must be applied before the Hazelcast instance is built from the Config.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.SerializerConfig;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.info.ClientInfoSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.PathHandlerBackupProcessor;
import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.PathHandlerBackupProcessorSerialiser;
import com.dortaria.diffusion.clustering.routing.hazelcast.serialisers.StringSetHierarchyIndexWrapperSerialiser;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenSerialiser;
import com.dortaria.diffusion.comms.connection.ConnectionInfoSerialiser;
import com.dortaria.diffusion.hazelcast.serialisers.SessionDataSerialiser;
import com.dortaria.diffusion.hazelcast.sessionlocks.BackupClaimSessionLockSerialiser;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClaimSessionLock;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClaimSessionLockSerialiser;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClusterLockAllocation;
import com.dortaria.diffusion.hazelcast.sessionlocks.ClusterSessionLockSerialiser;
import com.dortaria.diffusion.hazelcast.sessionlocks.IsSessionLockForUnknownServer;
import com.dortaria.diffusion.hazelcast.sessionlocks.IsSessionLockForUnknownServerSerialiser;
import com.dortaria.diffusion.hazelcast.sessionlocks.RemoveSessionLock;
import com.dortaria.diffusion.hazelcast.sessionlocks.RemoveSessionLockSerialiser;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.ApplyRemoveSelectionFromAllScopesSerialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.ApplySelectionEventSerialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.HazelcastSerialiserAdapter;
import com.dortaria.diffusion.replication.hazelcast.serialisers.ReplicateSessionSerialiser;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplyRemoveSelectionFromAllScopes;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplySelectionEvent;
import com.dortaria.diffusion.replication.hazelcast.sessions.ReplicateSession;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelectionsSerialiser;
import com.dortaria.diffusion.topics.selections.TopicSelectionsSerialiser;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * Registers the serialisers of what session replication keeps in the
 * cluster: the session map's tokens, identifiers, client details and session
 * data, the sessions sent on failover, the changes to a session's topic
 * selections, the members with message handlers by path and the session
 * locks. The type ids
 * must be the same on every member.
 */
@Immutable
public final class SessionReplicationSerialisersConfigurator implements HazelcastConfigurator {

    /**
     * Shared by the topic selections serialiser inside session data and by both selection change
     * serialisers, so all of them read selectors with one parser.
     */
    private final ServerTopicSelectorParser selectorParser;

    /**
     * Constructor.
     *
     * @param selectorParser the parser of the selectors in a session's topic selections
     */
    public SessionReplicationSerialisersConfigurator(ServerTopicSelectorParser selectorParser) {
        this.selectorParser = selectorParser;
    }

    @Override
    public void configureNode(Config config) {
        // The client details serialiser is registered on its own under id 3 and also sits inside
        // the session data serialiser. Client details therefore take the same form alone and
        // within session data.
        final ClientInfoSerialiser clientInfos =
            new ClientInfoSerialiser(new SessionTokenSerialiser(), new ConnectionInfoSerialiser());
        // Session data is registered under id 4 and is also written inside ReplicateSession, which
        // carries a whole SessionData.
        final SessionDataSerialiser sessionData = new SessionDataSerialiser(
            clientInfos,
            new ScopedTopicSelectionsSerialiser(new TopicSelectionsSerialiser(selectorParser)));

        // Tokens are the keys of the session map, so they need their own registration as well as
        // the copy written inside client details.
        add(config, 1, SessionToken.class, new SessionTokenSerialiser());
        add(config, 2, InternalSessionId.class, new SessionIdSerialiser());
        add(config, 3, ClientInfo.class, clientInfos);
        add(config, 4, SessionData.class, sessionData);
        // ReplicateSession is an entry processor, and Hazelcast sends entry processors to the
        // member owning the entry. It must therefore be serialisable with its data.
        add(config, 5, ReplicateSession.class, new ReplicateSessionSerialiser(sessionData));
        // Both selection changes parse selectors with the same parser as stored session data.
        add(config, 6, ApplySelectionEvent.class, new ApplySelectionEventSerialiser(selectorParser));
        add(config, 7, ApplyRemoveSelectionFromAllScopes.class,
            new ApplyRemoveSelectionFromAllScopesSerialiser(selectorParser));
        // The members with message handlers by path, and the copies of them that the backups take
        add(config, 24, StringSetHierarchyIndexWrapper.class, new StringSetHierarchyIndexWrapperSerialiser());
        add(config, 25, PathHandlerBackupProcessor.class, new PathHandlerBackupProcessorSerialiser());
        // The session locks, their claims and releases, and the query of the locks of departed members
        add(config, 28, ClusterLockAllocation.class, new ClusterSessionLockSerialiser());
        // A lock claim and its backup copy are told apart by their ids, 29 and 30.
        add(config, 29, ClaimSessionLock.class, new ClaimSessionLockSerialiser());
        add(config, 30, ClaimSessionLock.BackupClaimSessionLock.class, new BackupClaimSessionLockSerialiser());
        add(config, 31, RemoveSessionLock.class, new RemoveSessionLockSerialiser());
        add(config, 32, IsSessionLockForUnknownServer.class, new IsSessionLockForUnknownServerSerialiser());
    }

    /**
     * The same adapter wrapping as in PartitionLogSerialisersConfigurator. Hazelcast refuses a
     * second serialiser for a type id already taken, so an id reused by either configurator fails
     * when the instance is built.
     */
    private static <T> void add(Config config, int typeId, Class<T> type, Serialiser<T> serialiser) {
        config.getSerializationConfig().addSerializerConfig(
            new SerializerConfig()
                .setTypeClass(type)
                .setImplementation(new HazelcastSerialiserAdapter<>(typeId, serialiser)));
    }
}
