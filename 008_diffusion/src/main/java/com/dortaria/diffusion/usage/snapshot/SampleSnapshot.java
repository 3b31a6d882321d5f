package com.dortaria.diffusion.usage.snapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A usage snapshot.
 *
 */
@Immutable
public final class SampleSnapshot {

    /**
     * The snapshot number.
     */
    private final int snapshotNumber;

    /**
     * The snapshot time.
     */
    private final long snapshotTime;

    /**
     * The snapshot type.
     */
    private final SampleSnapshotType sampleSnapshotType;

    /**
     * String details.
     */
    private final Map<String, String> stringDetails = new HashMap<>();

    /**
     * Long details.
     */
    private final Map<String, Long> longDetails = new HashMap<>();

    /**
     * All details.
     */
    private final Map<String, Object> details = new HashMap<>();

    /**
     * Constructor.
     *
     * @param snapshotNumber
     *            the snapshot number
     * @param snapshotTime
     *            the snapshot time
     * @param sampleSnapshotType
     *            the snapshot type
     * @param stringDetails
     *            string details
     * @param longDetails
     *            long details
     */
    public SampleSnapshot(
        int snapshotNumber,
        long snapshotTime,
        SampleSnapshotType sampleSnapshotType,
        Map<String, String> stringDetails,
        Map<String, Long> longDetails) {

        this.snapshotNumber = snapshotNumber;
        this.snapshotTime = snapshotTime;
        this.sampleSnapshotType = sampleSnapshotType;

        // Both maps are copied, so later changes to the caller's maps do not affect this snapshot.
        // A null map throws NullPointerException from putAll.
        this.stringDetails.putAll(stringDetails);
        this.longDetails.putAll(longDetails);

        // Long details are merged last. A key present in both maps keeps its Long in details,
        // while stringDetails still holds the String. For example, "a"->"x" with "a"->5 gives
        // details {a=5}.
        details.putAll(stringDetails);
        details.putAll(longDetails);
    }

    /**
     * @return the snapshot number
     */
    public int getSnapshotNumber() {
        return snapshotNumber;
    }

    /**
     * @return the snapshot time
     */
    public long getSnapshotTime() {
        return snapshotTime;
    }

    /**
     * @return the snapshot type
     */
    public SampleSnapshotType getSampleSnapshotType() {
        return sampleSnapshotType;
    }

    /**
     * @return all details
     */
    public Map<String, Object> getDetails() {
        // This returns the merged map itself, not a copy. equals and hashCode both read it.
        return details;
    }

    @Override
    public String toString() {
        return "SampleSnapshot{" +
            "snapshotNumber=" + snapshotNumber +
            ", snapshotTime=" + snapshotTime +
            ", usageSnapshotType=" + sampleSnapshotType +
            ", detailsSize=" + details.size() +
            '}';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SampleSnapshot)) {
            return false;
        }

        final SampleSnapshot otherSampleSnapshot = (SampleSnapshot) other;
        // Equality uses the merged details, not the separate maps. Two snapshots that differ only
        // in a string value shadowed by a long value of the same key compare equal.
        return snapshotNumber == otherSampleSnapshot.snapshotNumber &&
            snapshotTime == otherSampleSnapshot.snapshotTime &&
            sampleSnapshotType == otherSampleSnapshot.sampleSnapshotType &&
            Objects.equals(details, otherSampleSnapshot.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            snapshotNumber,
            snapshotTime,
            sampleSnapshotType,
            details);
    }

    /**
     * @return the string details
     */
    Map<String, String> getStringDetails() {
        // These accessors are package-private so the serialiser can write string and long details
        // separately. The merged details would lose which type each value has.
        return stringDetails;
    }

    /**
     * @return the long details
     */
    Map<String, Long> getLongDetails() {
        return longDetails;
    }

}
