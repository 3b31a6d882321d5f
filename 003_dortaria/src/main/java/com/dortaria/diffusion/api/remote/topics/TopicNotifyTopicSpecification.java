package com.dortaria.diffusion.api.remote.topics;

/**
 * Pre-defined composite topic type for notify topics
 *
 */

public final class TopicNotifyTopicSpecification extends TopicSpecification
{
    /**
     * Fixed at construction and cannot be changed later.
     */
    private final boolean thisCachesMetadata;
    /**
     * Defaults to false; set it before the spec is given to a RemoteService, because later changes
     * are ignored.
     */
    private boolean thisNotifiesAllTopics = false;

    /**
     * Creates a TopicSpecification with whether the topic notify topic caches metadata
     * @param cacheMetadata whether the metadata is cached
     */
    public TopicNotifyTopicSpecification( boolean cacheMetadata )
    {
        this.thisCachesMetadata = cacheMetadata;
    }

    public Type getType()
    {
        return Type.TOPIC_NOTIFY;
    }

    /**
     * Returns the state of metadata caching for the topic notify topic
     * @return <code>true</code> iff metadata is cached
     */
    public boolean cachesMetadata()
    {
        return thisCachesMetadata;
    }

    /**
     * Sets a flag as to whether the topic notify topic shall notify about all topics
     * @param flag whether the topic shall notify about all topics
     */
    public void setNotifyAllTopics( boolean flag )
    {
        this.thisNotifiesAllTopics = flag;
    }
    /**
     * Returns whether the topic notify topic shall notify about all topics
     * @return <code>true</code> iff the topic notify topic shall notify about all topics
     */
    public boolean notifiesAllTopics()
    {
        return thisNotifiesAllTopics;
    }
}
