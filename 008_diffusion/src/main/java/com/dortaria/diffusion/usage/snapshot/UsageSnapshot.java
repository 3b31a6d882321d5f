package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.usage.UsageType;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A complete usage snapshot.
 *
 */
@Immutable
public final class UsageSnapshot {

    /**
     * The licence identifier.
     */
    private final String licenceUuid;

    /**
     * The instance identifier.
     */
    private final String instanceIdentifier;

    /**
     * The instance start time.
     */
    private final long instanceStartTime;

    /**
     * The server name.
     */
    private final String serverName;

    /**
     * The usage type.
     */
    private final UsageType usageType;

    /**
     * The sample snapshot (i.e. the details).
     */
    private final SampleSnapshot sampleSnapshot;


    /**
     * The snapshot version.
     */
    private final byte version;

    /**
     * Constructor.
     *
     * @param licenceUuid
     *         the licence UUID
     * @param instanceIdentifier
     *         the instance identifier
     * @param instanceStartTime
     *         the instance start time
     * @param serverName
     *         the server name
     * @param usageType
     *         the usage type
     * @param sampleSnapshot
     *         the sample snapshot
     * @param version
     *         the snapshot version
     */
    public UsageSnapshot(
        String licenceUuid,
        String instanceIdentifier,
        long instanceStartTime,
        String serverName,
        UsageType usageType,
        SampleSnapshot sampleSnapshot, byte version) {

        // No argument is checked, so any field may be null. equals and hashCode use Objects.equals
        // and Objects.hash, which tolerate null strings and a null sampleSnapshot.
        this.licenceUuid = licenceUuid;
        this.instanceIdentifier = instanceIdentifier;
        this.instanceStartTime = instanceStartTime;
        this.serverName = serverName;
        this.usageType = usageType;
        this.sampleSnapshot = sampleSnapshot;
        this.version = version;
    }

    /**
     * @return the licence UUID
     */
    public String getLicenceUuid() {
        return licenceUuid;
    }

    /**
     * @return the instance identifier
     */
    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    /**
     * @return the instance start time
     */
    public long getInstanceStartTime() {
        return instanceStartTime;
    }

    /**
     * @return the server name
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @return the usage type
     */
    public UsageType getUsageType() {
        return usageType;
    }

    /**
     * @return the sample snapshot
     */
    public SampleSnapshot getSampleSnapshot() {
        return sampleSnapshot;
    }

    /**
     * @return whether this is a shutdown snapshot
     */
    public boolean isShutDown() {
        // Shutdown status is derived from the sample snapshot type, not stored separately. This
        // throws NullPointerException when sampleSnapshot is null.
        return sampleSnapshot.getSampleSnapshotType() == SampleSnapshotType.SNAPSHOT_SHUTDOWN;
    }

    /**
     * @return the usage snapshot version
     */
    public byte getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "UsageSnapshot{" +
            "licenceUuid='" + licenceUuid + '\'' +
            ", instanceIdentifier='" + instanceIdentifier + '\'' +
            ", instanceStartTime=" + instanceStartTime +
            ", serverName='" + serverName + '\'' +
            ", usageType='" + usageType + '\'' +
            ", sampleSnapshot=" + sampleSnapshot +
            ", version=" + version +
            '}';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof UsageSnapshot)) {
            return false;
        }

        final UsageSnapshot otherUsageSnapshot = (UsageSnapshot) other;
        // All seven fields take part, including version, so identical data with different versions
        // is unequal. The sampleSnapshot comparison in turn depends on its merged details map,
        // number, time and type.
        return instanceStartTime == otherUsageSnapshot.instanceStartTime &&
            Objects.equals(licenceUuid, otherUsageSnapshot.licenceUuid) &&
            Objects.equals(
                instanceIdentifier,
                otherUsageSnapshot.instanceIdentifier) &&
            Objects.equals(serverName, otherUsageSnapshot.serverName) &&
            usageType == otherUsageSnapshot.usageType &&
            Objects.equals(sampleSnapshot, otherUsageSnapshot.sampleSnapshot) &&
            version == otherUsageSnapshot.version;
    }

    @Override
    public int hashCode() {
        // This hashes the same fields that equals compares, so equal snapshots produce equal hash
        // codes. The long and byte fields are boxed by Objects.hash.
        return Objects.hash(
            licenceUuid,
            instanceIdentifier,
            instanceStartTime,
            serverName,
            usageType,
            sampleSnapshot, this.version);
    }

}
