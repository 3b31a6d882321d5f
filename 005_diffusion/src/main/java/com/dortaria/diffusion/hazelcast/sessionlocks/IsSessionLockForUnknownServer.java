/*
 * Matches lock allocations whose server id belongs to no current cluster member, comparing against
 * the id attribute each member publishes. The Hazelcast instance must be injected before apply is
 * called. The set of member ids is cached together with the member set it was built from, and both
 * methods synchronise on the instance to guard that cache.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.query.Predicate;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A query that retrieves {@link ClusterLockAllocation}s where their uuid refers
 * to a server that isn't known to the underlying {@link HazelcastInstance}.
 *
 */
@ThreadSafe
public final class IsSessionLockForUnknownServer
    implements Predicate<String, ClusterLockAllocation>, HazelcastInstanceAware {

    private static final long serialVersionUID = -3945291420490268976L;
    /**
     * These fields are transient, so they are not part of Java serialisation. A fresh copy needs
     * the instance injected again and rebuilds its cache on first use.
     */
    @GuardedBy("this")
    private transient HazelcastInstance hazelcastInstance;

    @GuardedBy("this")
    private transient Set<Member> lastMembers;

    @GuardedBy("this")
    private transient Set<String> lastUuids;

    @Override
    public synchronized boolean apply(Map.Entry<String, ClusterLockAllocation> entry) {
        final Set<Member> members = hazelcastInstance.getCluster().getMembers();
        // Recompute the known server ids only when the member set changes
        if (members != lastMembers) {
            lastMembers = members;
            lastUuids =
                members.stream()
                    .map(m -> (String) m.getAttribute(HazelcastClusterMember.ID_ATTRIBUTE))
                    .collect(Collectors.toSet());
        }
        // True marks the lock as belonging to an unknown server. With member ids {a, b}, an
        // allocation for c gives true and one for a gives false.
        return !lastUuids.contains(entry.getValue().getServerUuid());
    }

    @Override
    public synchronized void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
