package com.dortaria.diffusion.hazelcast.cluster;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.clustering.ClusterMember;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ClusterMember} that supplies information about a
 * {@link HazelcastInstance}'s member.
 *
 */
@Immutable
public final class HazelcastClusterMember implements ClusterMember {

    /**
     * Cluster member attribute for the unique identifier of the cluster member.
     */
    public static final String ID_ATTRIBUTE = "diffusion.id";

    /**
     * Cluster member attribute for name of the Diffusion server.
     */
    public static final String SERVER_NAME_ATTRIBUTE = "diffusion.serverName";

    /**
     * Cluster member attribute for release version of the Diffusion server.
     */
    public static final String SERVER_RELEASE_ATTRIBUTE = "diffusion.serverRelease";

    /**
     * Cluster member attribute for the host address the Diffusion server can
     * be contacted at.
     */
    public static final String HOST_ATTRIBUTE = "diffusion.host";

    /**
     * Cluster member attribute for the port the Diffusion server can be
     * contacted on.
     */
    public static final String PORT_ATTRIBUTE = "diffusion.port";

    /**
     * Cluster member attribute for the hash of the configuration of the
     * Diffusion server.
     */
    public static final String CONFIGURATION_HASH_ATTRIBUTE = "diffusion.configurationHash";

    /**
     * Cluster member attribute for the soft connection limit for the Diffusion
     * server.
     */
    public static final String SOFT_LIMIT = "diffusion.softLimit";

    /**
     * Cluster member attribute for the hard connection limit for the Diffusion
     * server.
     */
    public static final String HARD_LIMIT = "diffusion.hardLimit";

    /**
     * Cluster member attribute for the soft remote connection limit for the
     * Diffusion server.
     */
    public static final String SOFT_REMOTE_LIMIT = "diffusion.softRemoteLimit";

    /**
     * Cluster member attribute for the hard remote connection limit for the
     * Diffusion server.
     */
    public static final String HARD_REMOTE_LIMIT = "diffusion.hardRemoteLimit";

    /**
     * This class keeps no copy of any attribute, so each getter reads the member's current
     * attribute values on every call.
     */
    private final Member member;

    /**
     * Constructor.
     *
     * @param hz
     *            cluster local member
     */
    public HazelcastClusterMember(HazelcastInstance hz) {
        // Wraps the local member of the given instance, so it reports this server's own
        // attributes.
        this(hz.getCluster().getLocalMember());
    }

    /**
     * Constructor.
     *
     * @param member
     *            member to represent
     */
    public HazelcastClusterMember(Member member) {
        this.member = member;
    }

    @Override
    public String getUuid() {
        return member.getAttribute(ID_ATTRIBUTE);
    }

    @Override
    public String getServerName() {
        return member.getAttribute(SERVER_NAME_ATTRIBUTE);
    }

    @Override
    public String getServerRelease() {
        return member.getAttribute(SERVER_RELEASE_ATTRIBUTE);
    }

    @Override
    public String getHost() {
        // If no Diffusion host attribute is set, the host of the Hazelcast member's own network
        // address is used.
        final String attribute = member.getAttribute(HOST_ATTRIBUTE);
        return attribute != null ? attribute : member.getAddress().getHost();
    }

    @Override
    public int getPort() {
        // Integer.parseInt throws NumberFormatException if the attribute is absent (null) or not
        // numeric. The limit getters below behave the same way.
        return Integer.parseInt(member.getAttribute(PORT_ATTRIBUTE));
    }

    @Override
    public int getSoftConnectionLimit() {
        return Integer.parseInt(member.getAttribute(SOFT_LIMIT));
    }

    @Override
    public int getHardConnectionLimit() {
        return Integer.parseInt(member.getAttribute(HARD_LIMIT));
    }

    @Override
    public int getSoftRemoteConnectionLimit() {
        return Integer.parseInt(member.getAttribute(SOFT_REMOTE_LIMIT));
    }

    @Override
    public int getHardRemoteConnectionLimit() {
        return Integer.parseInt(member.getAttribute(HARD_REMOTE_LIMIT));
    }

    @Override
    public int hashCode() {
        // Identity is the uuid attribute alone; name, host, port and limits are ignored, matching
        // equals. A member without the id attribute throws NullPointerException here.
        return getUuid().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof HazelcastClusterMember)) {
            return false;
        }

        // Only another HazelcastClusterMember can be equal, although the comparison itself uses
        // only the ClusterMember uuid.
        final ClusterMember that = (ClusterMember) o;
        return getUuid().equals(that.getUuid());
    }

    @Override
    public String toString() {
        return "HazelcastClusterMember["
            + getServerName() + ", " + getHost() + ":" + getPort() + ", " + getUuid()
            + "]";
    }
}
