package com.dortaria.diffusion.command.commands.fetch;

/**
 * The size of the value of a topic returned by a fetch query.
 */
public interface FetchTopicSizeInfo {

    /**
     * Size information for a topic that has no value.
     */
    FetchTopicSizeInfo NO_TOPIC_SIZE_INFO = new SimpleTopicSizeInfo(0, 0);

    /**
     * @return the size of the value in bytes; for a time series, of the
     *         latest event
     */
    int valueSize();

    /**
     * @return the number of values; for a time series, of events
     */
    int valueCount();

    /**
     * @return the total size of the values in bytes
     */
    long valueTotalSize();
}
