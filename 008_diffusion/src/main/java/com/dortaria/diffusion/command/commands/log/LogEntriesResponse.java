package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Immutable response with log entries.
 */
@Immutable
public final class LogEntriesResponse {

    /**
     * Describes the returned window of log entries, with the entries themselves carried as raw
     * bytes.
     */
    private final long firstEntry;
    private final long entryCount;
    private final long fileId;
    private final long maxEntriesAvailable;
    private final IBytes entries;
    private final long firstLineNumber;

    /**
     * Constructor.
     *
     * @param firstEntry first entry
     * @param entryCount entry count
     * @param fileId file id
     * @param maxEntriesAvailable maximum entries available
     * @param firstLineNumber the line number of the first entry
     * @param entries entries as bytes
     */
    public LogEntriesResponse(
            long firstEntry,
            long entryCount,
            long fileId,
            long maxEntriesAvailable,
            long firstLineNumber,
            IBytes entries) {
        // The bytes are stored as given. They must be non-null, because hashCode, equals and
        // toString all dereference them.
        this.firstEntry = firstEntry;
        this.entryCount = entryCount;
        this.fileId = fileId;
        this.maxEntriesAvailable = maxEntriesAvailable;
        this.firstLineNumber = firstLineNumber;
        this.entries = entries;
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
     * @return number of log entries
     */
    public long getEntryCount() {
        return entryCount;
    }


    /**
     * Public getter.
     *
     * @return log file id
     */
    public long getFileId() {
        return fileId;
    }


    /**
     * Public getter.
     *
     * @return maximum entries available
     */
    public long getMaxEntriesAvailable() {
        return maxEntriesAvailable;
    }


    /**
     * Public getter.
     *
     * @return the line number of the first entry
     */
    public long getFirstLineNumber() {
        return firstLineNumber;
    }


    /**
     * Public getter.
     *
     * @return the bytes
     */
    public IBytes getEntries() {
        return entries;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {

        final int prime = 31;

        // Combines the fields with a multiplier of 31. The entries bytes come last, through their
        // own hashCode.
        int result = Long.hashCode(firstEntry);
        result = prime * result + Long.hashCode(entryCount);
        result = prime * result + Long.hashCode(fileId);
        result = prime * result + Long.hashCode(maxEntriesAvailable);
        result = prime * result + Long.hashCode(firstLineNumber);
        result = prime * result + Long.hashCode(entryCount);
        result = prime * result + entries.hashCode();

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
        if (getClass() != obj.getClass()) {
            return false;
        }
        LogEntriesResponse other = (LogEntriesResponse) obj;
        // All the numeric fields must match exactly. The bytes are compared with IBytes.equals.
        return firstEntry == other.firstEntry
            && entryCount == other.entryCount
            && fileId == other.fileId
            && maxEntriesAvailable == other.maxEntriesAvailable
            && firstLineNumber == other.firstLineNumber
            && entries.equals(other.entries);
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // 128 is only the starting capacity; a long hex dump grows the builder.
        StringBuilder sb = new StringBuilder(128);

        sb.append("LogEntriesResponse [");
        sb.append("firstEntry=").append(firstEntry);
        sb.append(", entryCount=").append(entryCount);
        sb.append(", fileId=").append(fileId);
        sb.append(", maxEntriesAvailable=").append(maxEntriesAvailable);
        sb.append(", firstLineNumber=").append(firstLineNumber);
        sb.append(", entries=");
        // Renders the entries through appendHex, so the output stays printable whatever the bytes
        // hold.
        entries.appendHex(sb, 8);
        sb.append(']');

        return sb.toString();
    }

}
