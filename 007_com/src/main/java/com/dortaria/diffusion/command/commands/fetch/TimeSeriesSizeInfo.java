package com.dortaria.diffusion.command.commands.fetch;

import net.jcip.annotations.Immutable;

/**
 * The size of the events of a time series topic.
 */
@Immutable
public final class TimeSeriesSizeInfo implements FetchTopicSizeInfo {

    private final int theValueSize;
    private final int theValueCount;
    private final long theValueTotalSize;

    /**
     * Constructor.
     *
     * @param valueSize the size of the latest event in bytes
     * @param valueCount the number of events
     * @param valueTotalSize the total size of the events in bytes
     */
    public TimeSeriesSizeInfo(int valueSize, int valueCount, long valueTotalSize) {
        theValueSize = valueSize;
        theValueCount = valueCount;
        theValueTotalSize = valueTotalSize;
    }

    @Override
    public int valueSize() {
        return theValueSize;
    }

    @Override
    public int valueCount() {
        return theValueCount;
    }

    @Override
    public long valueTotalSize() {
        return theValueTotalSize;
    }

    @Override
    public int hashCode() {
        return (theValueSize * 31 + theValueCount) * 31 + Long.hashCode(theValueTotalSize);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimeSeriesSizeInfo)) {
            return false;
        }
        final TimeSeriesSizeInfo other = (TimeSeriesSizeInfo) obj;
        return theValueSize == other.theValueSize &&
            theValueCount == other.theValueCount &&
            theValueTotalSize == other.theValueTotalSize;
    }

    @Override
    public String toString() {
        return "TimeSeriesSizeInfo [ValueSize=" + theValueSize + ", ValueCount=" + theValueCount +
            ", ValueTotalSize=" + theValueTotalSize + "]";
    }
}
