package com.dortaria.diffusion.command.commands.fetch;

import net.jcip.annotations.Immutable;

/**
 * The size of the value of a topic that holds a single value.
 */
@Immutable
public final class SimpleTopicSizeInfo implements FetchTopicSizeInfo {

    private final int theValueSize;
    private final int theValueCount;

    /**
     * Constructor for a topic with a value.
     *
     * @param valueSize the size of the value in bytes
     */
    public SimpleTopicSizeInfo(int valueSize) {
        this(valueSize, 1);
    }

    /* package */ SimpleTopicSizeInfo(int valueSize, int valueCount) {
        theValueSize = valueSize;
        theValueCount = valueCount;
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
        return theValueSize;
    }

    @Override
    public int hashCode() {
        return theValueSize * 31 + theValueCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SimpleTopicSizeInfo)) {
            return false;
        }
        final SimpleTopicSizeInfo other = (SimpleTopicSizeInfo) obj;
        return theValueSize == other.theValueSize && theValueCount == other.theValueCount;
    }

    @Override
    public String toString() {
        return "SimpleTopicSizeInfo [ValueSize=" + theValueSize + ", ValueCount=" + theValueCount + "]";
    }
}
