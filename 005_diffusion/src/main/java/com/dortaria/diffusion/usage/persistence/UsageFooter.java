package com.dortaria.diffusion.usage.persistence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A persisted record to the footer of usage reporting files.
 *
 */
@Immutable
public final class UsageFooter {

    /**
     * These fields are written as "count" and "checksum", matching the constructor's JSON names.
     * Renaming the getters or the annotations changes the persisted format.
     */
    private final int theCount;
    private final long theChecksum;

    /**
     * Constructor.
     *
     * @param count the snapshot count
     * @param checksum the snapshot checksum
     */
    @JsonCreator
    public UsageFooter(@JsonProperty("count") int count, @JsonProperty("checksum") long checksum) {
        theCount = count;
        theChecksum = checksum;
    }

    /**
     * @return the snapshot count
     */
    public int getCount() {
        return theCount;
    }

    /**
     * @return the snapshot checksum
     */
    public long getChecksum() {
        return theChecksum;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so footers with equal count and checksum hash alike.
        return Objects.hash(theCount, theChecksum);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof UsageFooter)) {
            return false;
        }

        final UsageFooter other = (UsageFooter) obj;

        return theCount == other.theCount && theChecksum == other.theChecksum;
    }
}
