/*
 * Starts two Hazelcast members on loopback under a cluster name unique to each run, and wraps each
 * in an HzSessionReplicationService. It then checks that session details written through one
 * server are read, updated, recovered and dropped through the other. The first test follows two
 * sessions of server A: a property update, then a recovery on B under a new token that fires A's
 * failover callback, then A's departure, after which B drops only the session A still owned. The
 * second test checks that a topic selection replicated from A is carried into a recovery on B.
 * Each test shuts both members down in a finally block, so no member outlives its test, even on
 * failure.
 */
package com.dortaria.diffusion.replication.hazelcast;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.identity.SessionIdGeneratorImpl;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenGeneratorImpl;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

/**
 * Session replication between two servers of one Hazelcast cluster on loopback.
 */
class HzSessionReplicationServiceTest {

    @Test
    void aSessionOfOneServerIsFoundByTheOtherUntilItsServerLeaves() throws Exception {
        // A random suffix keeps members of other runs or tests on the same host out of this
        // cluster.
        final String cluster = "s14-" + UUID.randomUUID();
        HazelcastInstance hzA = null;
        HazelcastInstance hzB = null;
        try {
            hzA = node(cluster, "server-a", null);
            // B joins A at the port A actually bound, which is above 5901 whenever auto-increment
            // had to skip a taken port.
            hzB = node(cluster, "server-b", "127.0.0.1:" + hzA.getCluster().getLocalMember().getAddress().getPort());
            final BlockingQueue<SessionId> failedOverFromA = new LinkedBlockingQueue<>();
            // A's failover callback queues every session id it receives, so the test can wait for
            // the notice with a time limit instead of sleeping.
            final HzSessionReplicationService serverA = new HzSessionReplicationService(hzA, failedOverFromA::add);
            final HzSessionReplicationService serverB = new HzSessionReplicationService(hzB, id -> { });
            final BlockingQueue<ClusterMember> leftB = new LinkedBlockingQueue<>();
            // The listener on B records each member that leaves and ignores joins. The leave later
            // tells the test when A has gone.
            new HzClusterService(hzB).addMasterOnlyMembershipListener(new ClusterService.ClusterMembershipListener() {
                @Override
                public void onMemberJoin(ClusterMember member) {
                }

                @Override
                public void onMemberLeave(ClusterMember member) {
                    leftB.add(member);
                }
            });
            // Confirms the two members formed one cluster before any session is stored.
            assertEquals(2, new HzClusterService(hzB).getMembers().size());

            // Server A stores two sessions as its ClientImpl describes them
            final SessionIdGeneratorImpl ids = new SessionIdGeneratorImpl(serverConfig("server-a"));
            final ClientInfo staying = clientInfo(ids);
            final ClientInfo movingOld = clientInfo(ids);
            // Each add is awaited with a 10 second limit, so the reads through B below start only
            // after A's write has completed.
            serverA.add(staying, CompletableFuture.completedFuture(null)).get(10, SECONDS);
            serverA.add(movingOld, CompletableFuture.completedFuture(null)).get(10, SECONDS);
            // Finding A's session through B by its token shows the entry lives in the shared
            // cluster state.
            assertEquals(staying, serverB.getClientInfo(staying.getSessionToken()));

            // The properties are copied before editing, so staying keeps its original map and
            // updated can be compared as a whole at the end.
            final Map<String, String> updated = new HashMap<>(staying.getSessionProperties());
            updated.put("Colour", "blue");
            serverA.updateSessionProperties(staying.getSessionId(), staying.getSessionToken(), updated);
            // The new property written through A is visible through B.
            assertEquals("blue", serverB.getClientInfo(staying.getSessionToken()).getSessionProperties().get("Colour"));

            // Server B recovers the other session under a new token; server A is told it failed over
            final ClientInfo movingNew = new ClientInfo(
                new SessionTokenGeneratorImpl().next(), movingOld.getConnectionInfo(), movingOld.getSessionProperties());
            // The recovered session keeps the connection details and properties of movingOld under
            // a fresh token. The first recovery finds the old entry, so the session is not
            // reported missing.
            assertFalse(serverB.assignUpdateAndRecover(movingNew, movingOld).isSessionMissing());
            // The failover notice reaches A asynchronously and carries the id of the session that
            // moved; poll returns null if nothing arrives within 10 seconds.
            assertEquals(movingOld.getSessionId(), failedOverFromA.poll(10, SECONDS));
            // After recovery the old token no longer resolves; the entry is held under the new
            // token.
            assertNull(serverB.getClientInfo(movingOld.getSessionToken()));
            // Repeating the same recovery now reports the session missing, because its old entry
            // was consumed by the first recovery.
            assertTrue(serverB.assignUpdateAndRecover(movingNew, movingOld).isSessionMissing());

            // Server A leaves: B, now master, hears of it and drops A's sessions only
            final String uuidA = new HazelcastClusterMember(hzA).getUuid();
            // A's identifier is read before the shutdown so it can be matched against the member B
            // reports as leaving.
            hzA.shutdown();
            // The leave event arrives asynchronously. A null from a 10 second timeout fails the
            // next assertion instead of blocking the test.
            final ClusterMember left = leftB.poll(10, SECONDS);
            assertNotNull(left);
            assertEquals(uuidA, left.getUuid());
            // The reported member carries the server-name attribute that node set for A.
            assertEquals("server-a", left.getServerName());
            assertEquals(1, new HzClusterService(hzB).getMembers().size());
            // A's remaining session is still readable after A left, with its updated properties.
            // Entries outlive their server until removeAllSessions runs.
            assertEquals(updated, serverB.getClientInfo(staying.getSessionToken()).getSessionProperties());
            // The removal is keyed on the leaving member. The session A still owned goes, while
            // movingNew, recovered through B, stays.
            serverB.removeAllSessions(left);
            assertNull(serverB.getClientInfo(staying.getSessionToken()));
            assertEquals(movingNew, serverB.getClientInfo(movingNew.getSessionToken()));
        }
        finally {
            // Runs even when an assertion fails, so a member does not stay up into later tests and
            // hold its port.
            if (hzA != null) {
                hzA.shutdown();
            }
            if (hzB != null) {
                hzB.shutdown();
            }
        }
    }

    @Test
    void aSubscriptionMadeOnOneServerIsKnownToTheOther() throws Exception {
        final String cluster = "s14-" + UUID.randomUUID();
        HazelcastInstance hzA = null;
        HazelcastInstance hzB = null;
        try {
            hzA = node(cluster, "server-a", null);
            hzB = node(cluster, "server-b", "127.0.0.1:" + hzA.getCluster().getLocalMember().getAddress().getPort());
            final HzSessionReplicationService serverA = new HzSessionReplicationService(hzA, id -> { });
            final HzSessionReplicationService serverB = new HzSessionReplicationService(hzB, id -> { });

            // A session of server A whose entry server B holds, so that its changes cross the network
            final SessionIdGeneratorImpl ids = new SessionIdGeneratorImpl(serverConfig("server-a"));
            ClientInfo session = clientInfo(ids);
            // The owner of the partition for a token holds its map entry. New sessions are
            // generated until A does not own that partition, which leaves B as the holder, so A's
            // later change has to cross the network.
            while (hzA.getPartitionService().getPartition(session.getSessionToken()).getOwner().localMember()) {
                session = clientInfo(ids);
            }
            serverA.add(session, CompletableFuture.completedFuture(null)).get(10, SECONDS);

            // It subscribes on server A, which replicates the selection as its ClientImpl reports it
            serverA.updateSelections(session.getSessionId(), session.getSessionToken(), "",
                new ServerTopicSelectorParserImpl(new SimpleCache<>()).parse("?prices//"), TopicSelection.Type.SELECT);

            // B's raw map entry is read directly, because the selection written through A lands
            // there asynchronously.
            final IMap<SessionToken, SessionData> entriesOnB = hzB.getMap(HzSessionReplicationService.CLIENTS);
            // Polls every 50 ms for at most 10 seconds. If time runs out, the loop ends and the
            // assertions below fail rather than the test hanging.
            final long deadline = System.currentTimeMillis() + 10_000;
            while (entriesOnB.get(session.getSessionToken()).getSelections().getTopicSelections().isEmpty() &&
                System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }

            // Server B recovers the session with the subscription
            final ClientInfo recovered = new ClientInfo(
                new SessionTokenGeneratorImpl().next(), session.getConnectionInfo(), session.getSessionProperties());
            // The recovery uses a fresh token with the original session's connection details and
            // properties, and returns the selections held for the old session.
            final ScopedTopicSelections selections = serverB.assignUpdateAndRecover(recovered, session).getSelections();
            // The recovered selections take in a path under prices and reject one under news,
            // which matches the selector parsed on A.
            assertTrue(selections.selects("prices/gbp", SelectionCache.NO_CACHE));
            assertFalse(selections.selects("news/today", SelectionCache.NO_CACHE));
        }
        finally {
            if (hzA != null) {
                hzA.shutdown();
            }
            if (hzB != null) {
                hzB.shutdown();
            }
        }
    }

    /**
     * A node on loopback, on the first free port from 5901, that joins the member at the given
     * address, or starts the cluster if {@code null}.
     */
    private static HazelcastInstance node(String cluster, String name, String join) {
        // Each member gets its own Config, read once by newHazelcastInstance at the end.
        final Config config = new Config();
        config.setClusterName(cluster);
        // Turns Hazelcast's own logging off for test output.
        config.setProperty("hazelcast.logging.type", "none");
        // Members try to join at once instead of waiting first, which keeps cluster start-up
        // short.
        config.setProperty("hazelcast.wait.seconds.before.join", "0");
        // The member binds 5901 if it is free, otherwise the next free port upward.
        config.getNetworkConfig().setPort(5901).setPortAutoIncrement(true);
        // Binds to the loopback interface only.
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        // With multicast off and TCP/IP join on, a member finds others only through the address
        // added below; the first node, given null, forms the cluster alone.
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true);
        if (join != null) {
            config.getNetworkConfig().getJoin().getTcpIpConfig().addMember(join);
        }
        // Member attributes carry a random id, the server name and a fixed port. The first test
        // reads the server name back from the member that left.
        config.getMemberAttributeConfig().setAttribute(HazelcastClusterMember.ID_ATTRIBUTE, UUID.randomUUID().toString());
        config.getMemberAttributeConfig().setAttribute(HazelcastClusterMember.SERVER_NAME_ATTRIBUTE, name);
        config.getMemberAttributeConfig().setAttribute(HazelcastClusterMember.PORT_ATTRIBUTE, "8080");
        // Registers the serialisers for session replication data on this config. They must be in
        // place before the instance is created, since Hazelcast reads the config at start.
        new SessionReplicationSerialisersConfigurator(new ServerTopicSelectorParserImpl(new SimpleCache<>()))
            .configureNode(config);
        return Hazelcast.newHazelcastInstance(config);
    }

    private static ServerConfigImpl serverConfig(String name) throws Exception {
        final ServerConfigImpl config = new ServerConfigImpl();
        config.setServerName(name);
        return config;
    }

    /**
     * The session details as {@code ClientImpl.toClientInfo} gives them: a generated token, the
     * connection's details and the fixed session properties.
     */
    private static ClientInfo clientInfo(SessionIdGeneratorImpl ids) {
        // Each call draws a new session id from a generator configured with the name server-a, and
        // builds a new token through a new generator.
        final Map<String, String> properties = new HashMap<>();
        properties.put("$SessionId", ids.next().toString());
        properties.put("$Principal", "alice");
        properties.put("$ClientType", "JAVA");
        // The server name property is fixed at server-a, the server that first stores these
        // sessions.
        properties.put("$ServerName", "server-a");
        return new ClientInfo(
            new SessionTokenGeneratorImpl().next(),
            new ConnectionInfo(
                InternalConnectionType.WEBSOCKET_JAVA_CLIENT,
                ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION,
                5000),
            properties);
    }
}
