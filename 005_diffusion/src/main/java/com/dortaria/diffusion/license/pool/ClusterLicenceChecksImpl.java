package com.dortaria.diffusion.license.pool;

import com.dortaria.diffusion.clients.license.AbstractConnectionLicenseChecks;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.replication.ClusterService;

import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Connection license checks within a cluster.
 * <p>
 *     This should be considered only as safe-guard and not a 100% reliable mechanism.
 *     It is in practice impossible to block all users from exceeding their limits.
 *     Only databases facilitate such guarantees.
 * </p>
 */
@Immutable
public final class ClusterLicenceChecksImpl extends AbstractConnectionLicenseChecks {

    private final LicensePoolService licensePoolService;
    private final ClusterService clusterService;

    /**
     * Constructor.
     *
     * @param licencePoolService that provides us access the datagrid.
     * @param licence currently in use.
     * @param clusterService used to access cluster member information
     */
    public ClusterLicenceChecksImpl(
            LicensePoolService licencePoolService,
            LicenceQuery licence,
            ClusterService clusterService) {
        // The two strings label the local and remote checks for the superclass. The licence is
        // passed up, but every limit getter below ignores it and reads cluster-wide values from
        // the pool.
        super("Cluster-wide connection", "Cluster-wide inbound remote connection", licence);
        this.licensePoolService = licencePoolService;
        this.clusterService = clusterService;
    }

    @Override
    protected int getSessionCount() {
        // This may be the larger of a cached cluster total and the live local count. The cached
        // total can lag by up to one update period, so this check is a soft guard.
        return licensePoolService.getSessionsTotal();
    }

    @Override
    protected int getSoftLimit(LicenceQuery licence) {
        // Cluster limits are the sums of the limits reported by members as they join and leave.
        return licensePoolService.getClusterSoftLimit();
    }

    @Override
    protected int getHardLimit(LicenceQuery licence) {
        return licensePoolService.getClusterHardLimit();
    }

    @Override
    protected int getRemoteSessionCount() {
        return licensePoolService.getRemoteSessionsTotal();
    }

    @Override
    protected int getRemoteSoftLimit(LicenceQuery licence) {
        return licensePoolService.getClusterRemoteSoftLimit();
    }

    @Override
    protected int getRemoteHardLimit(LicenceQuery licence) {
        return licensePoolService.getClusterRemoteHardLimit();
    }

    @Override
    protected String getAdditionalInformation() {
        // The leading ". " is there because this text is appended directly after the superclass
        // message.
        return ". Cluster members: "
                + clusterService.getMembers().stream()
                        .map(Object::toString)
                        .collect(Collectors.toList());
    }
}
