/*
 * Tracks client sessions across a Hazelcast cluster. One map records which member UUID owns each
 * session ID, another holds the session's ClientInfo, and a distributed list per session stores
 * topic selection events. add claims an unclaimed session for this member, and assignToMe takes
 * over an existing one. remove and removeAllSessions delete the session's data only while the
 * given member is still its owner. removeAllSessions finds the sessions of a departed member with
 * an entry processor run across the partitions, then removes each match.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IList;
import com.hazelcast.core.IMap;
import com.hazelcast.map.EntryBackupProcessor;
import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.replication.SessionReplicationService;
import com.dortaria.diffusion.replication.TopicSelectionEvent;
import com.dortaria.diffusion.replication.TopicSelectionEventImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage the client cluster details.
 *
 */
final class HzSessionReplicationService implements SessionReplicationService {

    private static final Logger LOG = LoggerFactory.getLogger(HzSessionReplicationService.class);
    private static final String CLIENTS = "diffusion.hz.clients";
    private static final String CLIENT_INFOS = "diffusion.hz.clientInfos";
    private static final String SELECTIONS_PREFIX = "diffusion.hz.selections.";

    private final HazelcastInstance hz;
    private final String localUuid;
    /**
     * Session ID to owning member UUID. The conditional operations on this map decide when the
     * info map and selection list may be changed.
     */
    private final IMap<SessionId, String> clientIds;
    private final IMap<SessionId, ClientInfo> clientInfos;

    /**
     * @param hz the Hazelcast instance
     */
    public HzSessionReplicationService(HazelcastInstance hz) {
        this.hz = hz;
        this.clientIds = hz.getMap(CLIENTS);
        this.clientInfos = hz.getMap(CLIENT_INFOS);

        localUuid = hz.getCluster().getLocalMember().getUuid();
    }

    @Override
    public boolean add(ClientInfo clientInfo) {
        SessionId sessionId = clientInfo.getSessionId();
        // putIfAbsent makes the claim atomic, and only the winner stores its ClientInfo. A second
        // add for the same session returns false and leaves the stored info untouched.
        String result = clientIds.putIfAbsent(sessionId, localUuid);
        if (result == null) {
            clientInfos.put(sessionId, clientInfo);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void updateSelections(SessionId id, String selector, boolean subscribe) {
        // The event is appended to the session's list without checking clientIds for the session.
        getSelections(id).add(new TopicSelectionEventImpl(selector, subscribe));
    }

    private IList<TopicSelectionEventImpl> getSelections(SessionId id) {
        // Each session has its own list, named from the prefix plus id.toString().
        return hz.getList(getSelectionsName(id));
    }

    @Override
    public void remove(SessionId id) {
        remove(id, localUuid);
    }

    private void remove(SessionId id, String fromMember) {
        // The remove succeeds only if the stored owner equals fromMember. Example: a session moved
        // from A to B makes remove(id, A) return false, so B's info and selections stay.
        if (clientIds.remove(id, fromMember)) {
            LOG.trace("Remove session {}", id);
            clientInfos.remove(id);
            getSelections(id).destroy();
        }
    }

    @Override
    public List<? extends TopicSelectionEvent> getSelectionsFor(SessionId id) {
        // Returns null for an unknown session. Otherwise it returns an ArrayList copy, so later
        // changes to the distributed list do not show through.
        if (clientIds.containsKey(id)) {
            final IList<TopicSelectionEventImpl> selections = getSelections(id);
            // Return a local copy.
            final List<TopicSelectionEventImpl> localCopy = new ArrayList<>(selections);
            return localCopy;
        } else {
            return null;
        }
    }

    @Override
    public boolean assignToMe(SessionId id) {
        // replace changes only an existing key and returns the previous owner. An unknown session
        // yields null and false, and no entry is created.
        String oldUuid = clientIds.replace(id, localUuid);
        if (oldUuid != null) {
            LOG.trace("Reassigned {} from {} to {}", id, oldUuid, localUuid);
            return true;
        } else {
            LOG.trace("Unknown session Id {}", id);
            return false;
        }
    }

    @Override
    public ClientInfo getClientInfo(SessionId sessionId) {
        return clientInfos.get(sessionId);
    }

    @Override
    public void removeAllSessions(String uuid) {
        LOG.debug("Removing clients that were connected to {}", uuid);

        final TimeoutMemberClientsProcessor processor = new TimeoutMemberClientsProcessor(uuid);

        // The processor runs on other members and partition threads, so matches come back in the
        // result map. Removal runs after the scan and goes through the conditional remove, so a
        // session reassigned in the meantime is kept.
        for (SessionId id : clientIds.executeOnEntries(processor).keySet()) {
            remove(id, uuid);
        }
    }

    private String getSelectionsName(SessionId id) {
        return SELECTIONS_PREFIX + id.toString();
    }

    private static final class TimeoutMemberClientsProcessor implements
        EntryProcessor<SessionId, String>,
        EntryBackupProcessor<SessionId, String> {

        /**
         * Serial version ID
         */
        private static final long serialVersionUID = -3642915650883863083L;
        /**
         * UUID of the departed member whose sessions are searched for.
         */
        private final String removed;

        private TimeoutMemberClientsProcessor(String removed) {
            this.removed = removed;
        }

        @Override
        public Object process(Map.Entry<SessionId, String> entry) {
            // A session matches only when its owner equals the departed member's UUID. Returning
            // null leaves its key out of the results.
            if (entry.getValue().equals(this.removed)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Timed out client after member disconnection: {}", entry.getKey());
                }
                // The entry is left unchanged; a non-null result puts its key in the result map.
                return Boolean.TRUE;
            }
            return null;
        }

        @Override
        public EntryBackupProcessor<SessionId, String> getBackupProcessor() {
            // The same object serves as backup processor. Its processBackup only logs and never
            // changes the backup entry.
            return this;
        }

        @Override
        public void processBackup(Map.Entry<SessionId, String> entry) {
            if (entry.getValue().equals(this.removed)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Timed out client after member disconnection: {}", entry.getKey());
                }
            }
        }
    }
}
