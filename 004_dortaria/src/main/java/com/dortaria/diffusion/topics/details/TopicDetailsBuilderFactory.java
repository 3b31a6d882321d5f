package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

/**
 * Interface to a factory that creates {@link com.dortaria.diffusion.client.topics.details.TopicDetails.Builder}s.
 * <P>
 */
public interface TopicDetailsBuilderFactory
	{
    /**
     * Returns a suitable {@link com.dortaria.diffusion.client.topics.details.TopicDetails.Builder} for creating
     * {@link com.dortaria.diffusion.client.topics.details.TopicDetails} objects.
     * @param builderType a {@link com.dortaria.diffusion.client.topics.details.TopicDetails.Builder} class
     * @param <B> builder type
     * @param <D> details type
     * @return a suitable builder
     * @throws UnsupportedOperationException if a {@code null} builderType is supplied, or this library doesn't support
     * the associated topic type
     */
	<B extends TopicDetails.Builder<B, D>, D extends TopicDetails> B newDetailsBuilder(Class<B> builderType)
		throws
			UnsupportedOperationException;

    /**
     * Returns a suitable {@link com.dortaria.diffusion.client.topics.details.TopicDetails.Builder} for creating
     * {@link com.dortaria.diffusion.client.topics.details.TopicDetails} objects.
     * @param topicType a {@link com.dortaria.diffusion.client.topics.details.TopicType}
     * @return a suitable details builder
     * @throws IllegalArgumentException if the supplied topic type is {@code null}
     * @throws UnsupportedOperationException if this library doesn't support the topic type
     * @see #newDetailsBuilder(Class)
     */
    TopicDetails.Builder newDetailsBuilder(TopicType topicType)
		throws
			IllegalArgumentException,
			UnsupportedOperationException;
	}
