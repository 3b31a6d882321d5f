/*
 * Keeps a cluster-wide Hazelcast map from a session ID string to the UUID of the cluster member
 * holding that connected session, so any member can look up where a session lives. Once start has
 * registered the listeners, session events write or remove entries for the local member. A member
 * leaving purges every entry that points at that member. Connects write with an asynchronous put,
 * removals run on the background pool, and a removal that finds the Hazelcast instance no longer
 * active is dropped without error.
 */
package com.dortaria.diffusion.clients.impl;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.hazelcast.query.Predicates;
import com.hazelcast.query.QueryConstants;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.manager.ClientSessionsListener;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.threads.ServerThreadPools;
import org.picocontainer.Startable;

import java.util.concurrent.Executor;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds mapping of session ID to cluster member UUID.
 *
 */
@ThreadSafe
public final class ClusterSessionToServerMappingImpl
    implements ClusterSessionToServerMapping, Startable,
    ClientSessionsListener, ClusterService.ClusterMembershipListener {

  /**
   * Name of the distributed map; members that open a map under this same name share its entries.
   */
  private static final String SESSION_TO_SERVER_MAP = "df.hz.s2sm";

  private final ClusterService clusterService;
  private final ClientSessions clientSessions;
  private final ClusterMember localMember;
  private final Executor backgroundExecutor;
  /**
   * Keys are SessionId.toString() values and values are member UUIDs; every read and write here
   * uses that same key form.
   */
  private final IMap<String, String> mapping;

  /**
   * Constructor.
   * @param clusterService the cluster service
   * @param clientSessions the client sessions
   * @param hazelcastInstance the hazelcast instance
   * @param localMember the local member
   * @param serverThreadPools the thread pools to use for background work
   */
  public ClusterSessionToServerMappingImpl(
      ClusterService clusterService,
      ClientSessions clientSessions,
      HazelcastInstance hazelcastInstance,
      ClusterMember localMember,
      ServerThreadPools serverThreadPools) {
    this.clusterService = clusterService;
    this.clientSessions = clientSessions;
    this.localMember = localMember;
    this.backgroundExecutor = serverThreadPools.getBackgroundThreadPool();
    this.mapping = hazelcastInstance.getMap(SESSION_TO_SERVER_MAP);
  }

  @Override
  public String get(SessionId sessionId) {
    // Returns null when no member has recorded this session, because IMap.get gives null for an
    // absent key.
    return mapping.get(sessionId.toString());
  }

  @Override
  public void start() {
    // Both registrations happen here, so no entries are written or purged before start is called.
    clusterService.addMasterOnlyMembershipListener(this);
    clientSessions.addListener(this);
  }

  @Override
  public void stop() {
    // unused
  }

  @Override
  public void onSessionCreated(InternalClient client) {
    // unused
  }

  @Override
  public void onSessionConnected(InternalClient client) {
    // Does not block the caller while the entry is written, and overwrites any earlier mapping for
    // the session, so a session reconnecting to this member ends up mapped here.
    mapping.putAsync(client.getSessionId().toString(),
        localMember.getUuid());
  }

  @Override
  public void onSessionDisconnected(InternalClient client) {
    // Uses the two-argument remove, which deletes the entry only while it still holds this
    // member's UUID; if another member has since written its own UUID for the session, that entry
    // is kept.
    executeInBackground(() ->
        mapping.remove(client.getSessionId().toString(), localMember.getUuid()));
  }

  @Override
  public void onSessionClosed(InternalClient client, ClientControl.CloseReason closeReason) {
    // A session that closes while connected is not announced as disconnected first
    onSessionDisconnected(client);
  }

  @Override
  public void onMemberJoin(ClusterMember clusterMember) {
    // unused
  }

  @Override
  public void onMemberLeave(ClusterMember clusterMember) {
    // The predicate tests the map value itself, so every session mapped to the departing member's
    // UUID is removed in one call, whichever member wrote it.
    executeInBackground(() -> mapping.removeAll(Predicates.equal(QueryConstants.THIS_ATTRIBUTE_NAME.value(),
        clusterMember.getUuid())));
  }

  private void executeInBackground(Runnable task) {
    // Only HazelcastInstanceNotActiveException is swallowed; any other exception thrown by the
    // task still propagates on the pool thread.
    backgroundExecutor.execute(() -> {
      try {
        task.run();
      } catch (HazelcastInstanceNotActiveException e) {
        // ignore: the Hazelcast instance is no longer active
      }
    });
  }
}
