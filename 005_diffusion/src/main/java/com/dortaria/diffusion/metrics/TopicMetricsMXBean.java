package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * MXBean for topic metrics.
 *
 */
@DocumentedMBean(
    type = "TopicMetrics",
    objectNameFormat = "com.dortaria.diffusion:"
        + "type=TopicMetrics,"
        + "server=\"server_name\""
        + "[,name=\"metric collector name\"]")
@Description("Topic metrics.")
public interface TopicMetricsMXBean {

    /**
     * @return number of topics
     */
    @Description("Current number of topics.")
    long getCount();

    /**
     * @return total number of topics
     */
    @Description("Total topics created since the server started.")
    long getTotal();

    /**
     * @return number of subscriptions
     */
    @Description("Number of direct subscriptions.")
    long getSubscriptions();

    /**
     * @return number of subscribers
     */
    @Description("Number of sessions with direct subscriptions.")
    long getSubscribers();


    /**
     * @return The number of bytes in topic metrics.
     */
    @Description("Stored data in bytes.")
    long getBytes();

    /**
     * @return The number of bytes of data stored in-memory for persistence.
     */
    @Description("Data stored in-memory for persistence, in bytes.")
    long getPersistenceBytes();

    /**
     * @return number of updates sent to subscribers
     */
    @Description("Number of updates sent to subscribers.")
    long getSubscriberUpdates();

    /**
     * @return value and delta update bytes sent to subscribers
     */
    @Description("Value and delta update bytes sent to subscribers, before message compression.")
    long getSubscriberUpdateBytes();

    /**
     * @return value and delta update bytes sent to subscribers
     */
    @Description("Value and delta update bytes sent to subcribers, after message compression.")
    long getSubscriberUpdateCompressedBytes();

    /**
     * @return number of full value updates sent to subscribers
     */
    @Description("Number of updates providing a full value.")
    long getValueUpdates();

    /**
     * @return number of delta updates sent to subscribers
     */
    @Description("Number of updates providing a delta.")
    long getDeltaUpdates();

    /**
     * @return number of value bytes
     */
    @Description(
        "Each change of value increases this metric by the size "
            + "of the new value.")
    long getValueBytes();

    /**
     * @return the number of topic values stored. This may not equal the number
     *         of topics; topics which don't retain a value will have no values,
     *         and time series topics may have more than one
     */
    @Description(
        "The number of topic values stored. This may not equal the number"
            + "of topics; topics which don't retain a value will have"
            + " no values, and time series"
            + "topics may have more than one")
    long getValueCount();

    /**
     * @return number of delta bytes
     */
    @Description(
        "Each change of value increases this metric by the size "
            + "of the delta representing the difference between the "
            + "previous and new values.")
    long getDeltaBytes();

    /**
     * This is a value between 0 and 1.
     *
     * @return the delta compression ratio
     */
    @Description(
        "A value between 0 and 1 representing the achievable delta compression."
            + " The calculation is: valueBytes == 0 ? 0 : 1 - deltaBytes/valueBytes.")
    double getDeltaCompressionRatio();

}
