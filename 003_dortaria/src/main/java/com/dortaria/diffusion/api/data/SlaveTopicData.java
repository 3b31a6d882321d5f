package com.dortaria.diffusion.api.data;

/**
 * Publishing topic data that is a slave of a master {@link PublishingTopicData}.
 */
public interface SlaveTopicData extends PublishingTopicData
{
    /**
     * Returns the master topic for this slave.
     * 
     * @return Master topic
     */
    PublishingTopicData getMaster();
}
