package com.dortaria.diffusion.api.data;

/**
 * Command topic data.
 */
public interface CommandTopicData extends TopicData
{
}
