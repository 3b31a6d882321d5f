package com.dortaria.diffusion.command.commands.log;

import net.jcip.annotations.Immutable;

/**
 * Immutable request to get log entries.
 */
@Immutable
public final class LogEntriesRequest {

    /**
     * No range checks are made, so zero or negative values are stored as given.
     */
    private final long firstEntry;
    private final long entryCount;

    /**
     * Constructor.
     *
     * @param firstEntry first entry
     * @param entryCount entry count
     */
    public LogEntriesRequest(long firstEntry, long entryCount) {
        this.firstEntry = firstEntry;
        this.entryCount = entryCount;
    }


    /**
     * Public getter.
     *
     * @return logs entries first entry
     */
    public long getFirstEntry() {
        return firstEntry;
    }


    /**
     * Public getter.
     *
     * @return number of log entries requested
     */
    public long getEntryCount() {
        return entryCount;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {

        final int prime = 31;

        // Combines the fields with a multiplier of 31. For example, firstEntry 2 and entryCount 5
        // give 31 * 2 + 5 = 67.
        int result = Long.hashCode(firstEntry);
        result = prime * result + Long.hashCode(entryCount);

        return result;

    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match. Because the class is final, this acts the same as
        // instanceof.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LogEntriesRequest other = (LogEntriesRequest) obj;
        return firstEntry == other.firstEntry
            && entryCount == other.entryCount;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // 48 is only the starting capacity; the builder grows if the text is longer.
        StringBuilder sb = new StringBuilder(48);

        sb.append("LogEntriesRequest [");
        sb.append("firstEntry=").append(firstEntry);
        sb.append(", entryCount=").append(entryCount);
        sb.append(']');

        return sb.toString();
    }

}
