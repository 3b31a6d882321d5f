package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.cluster.InitialMembershipEvent;
import com.hazelcast.cluster.InitialMembershipListener;
import com.hazelcast.cluster.Member;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.replication.ClusterService;

import java.util.LinkedHashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link ClusterService} over the members of the server's Hazelcast cluster.
 * <p>
 * A listener is told of the members already in the cluster, this server
 * included, as joins when it is added, then of each join and departure. The
 * master is the oldest member of the cluster, the first member that Hazelcast
 * lists. When the master leaves, the next oldest member becomes the master.
 */
@ThreadSafe
public final class HzClusterService implements ClusterService {

    private final Cluster cluster;

    /**
     * Constructor.
     *
     * @param hz the Hazelcast instance defining the cluster
     */
    public HzClusterService(HazelcastInstance hz) {
        this.cluster = hz.getCluster();
    }

    @Override
    public void addMembershipListener(ClusterMembershipListener listener) {
        cluster.addMembershipListener(new Adapter(listener, false));
    }

    @Override
    public void addMasterOnlyMembershipListener(ClusterMembershipListener listener) {
        cluster.addMembershipListener(new Adapter(listener, true));
    }

    @Override
    public Set<ClusterMember> getMembers() {
        final Set<ClusterMember> members = new LinkedHashSet<>();
        for (Member member : cluster.getMembers()) {
            members.add(new HazelcastClusterMember(member));
        }
        return members;
    }

    /**
     * @return whether the local member is the oldest member of the cluster
     */
    private boolean isMaster() {
        final Set<Member> members = cluster.getMembers();
        return !members.isEmpty() && members.iterator().next().localMember();
    }

    /**
     * Passes Hazelcast membership events to a {@link ClusterMembershipListener}.
     */
    private final class Adapter implements InitialMembershipListener {
        private final ClusterMembershipListener listener;
        private final boolean masterOnly;

        Adapter(ClusterMembershipListener listener, boolean masterOnly) {
            this.listener = listener;
            this.masterOnly = masterOnly;
        }

        @Override
        public void init(InitialMembershipEvent event) {
            if (!masterOnly || isMaster()) {
                for (Member member : event.getMembers()) {
                    listener.onMemberJoin(new HazelcastClusterMember(member));
                }
            }
        }

        @Override
        public void memberAdded(MembershipEvent event) {
            if (!masterOnly || isMaster()) {
                listener.onMemberJoin(new HazelcastClusterMember(event.getMember()));
            }
        }

        @Override
        public void memberRemoved(MembershipEvent event) {
            if (!masterOnly || isMaster()) {
                listener.onMemberLeave(new HazelcastClusterMember(event.getMember()));
            }
        }
    }
}
