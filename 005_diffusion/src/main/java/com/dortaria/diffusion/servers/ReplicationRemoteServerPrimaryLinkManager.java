package com.dortaria.diffusion.servers;

/**
 * Replication capable manager for {@link RemoteServerPrimaryLink primary links}.
 */
public interface ReplicationRemoteServerPrimaryLinkManager extends RemoteServerPrimaryLinkManager {

    /**
     * @return {@code true} iff this server is the master for managing cluster-wide remote server links.
     */
    boolean isMaster();

}
