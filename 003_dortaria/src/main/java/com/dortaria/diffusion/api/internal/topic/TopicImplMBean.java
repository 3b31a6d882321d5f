package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * The MBean interface for the full Topic implementation.
 *
 */
@Description("Deprecated monitoring interface to a Diffusion Topic")
@DocumentedMBean
@Deprecated
public interface TopicImplMBean {

    /**
     * The name of the Publisher to which this Topic belongs.
     *
     * @return the publisher name
     */
    @Description("Name of the Publisher to which this Topic belongs")
    String getPublisherName();



    /**
     * The reference associated with this Topic.
     *
     * @return the topic reference
     */
    @Description("Associated descriptive string reference")
    String getReference();




    /**
     * @return the number of subscribed clients at this point in time
     */
    @Description("Number of clients currently subscribing")
    int getCurrentNumberOfSubscribers();

    /**
     * @return the total number of subscribed clients over the lifetime of the
     * Topic
     */
    @Description("Number of clients that have ever subscribed")
    long getTotalNumberOfSubscribers();

    /**
     * @return the number of messages sent on this Topic
     */
    @Description("Number of messages sent via this Topic")
    long getOutboundNumberOfMessages();

    /**
     * @return the average size of outbound messages
     */
    @Description("Average size of sent messages")
    long getOutboundAverageMessageSize();




}
