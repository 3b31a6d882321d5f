/*
 * Exposes cluster-wide session and remote-session totals with their summed soft and hard limits,
 * which the cluster licence checks compare.
 */
package com.dortaria.diffusion.license.pool;

public interface LicensePoolService {
    /**
     * Names the system property giving the seconds between session-count updates; the Hazelcast
     * implementation defaults to 60.
     */
    String SESSION_COUNT_UPDATE_FREQUENCY = "diffusion.session.count.update.frequency";

    int getSessionsTotal();

    int getClusterHardLimit();

    int getClusterSoftLimit();

    int getRemoteSessionsTotal();

    int getClusterRemoteHardLimit();

    int getClusterRemoteSoftLimit();
}
