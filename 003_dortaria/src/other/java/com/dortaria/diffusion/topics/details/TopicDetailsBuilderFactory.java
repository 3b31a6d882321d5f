package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

/**
 * Factory for {@link TopicDetails.Builder}s.
 *
 */
public interface TopicDetailsBuilderFactory {

	/**
	 * Create a new {@link TopicDetails.Builder} for builders.
	 *
	 * @param
	 * 		<B>
	 * 		The builder type.
	 * @param
	 * 		<S>
	 * 		The Schema type.
	 * @param
	 * 		<A>
	 * 		The Attributes type.
	 * @param
	 * 		<D>
	 * 		The TopicDetails type.
	 * @param builderType
	 * 		The class of the Builder type to instantiate. Will not be null.
	 * @return
	 * 		A new empty Builder.
	 * @throws UnsupportedOperationException
	 * 		If the there is no implementation available for
	 * 		the builderType.
	 */
	<B extends TopicDetails.Builder<B, S, A, D>, S extends TopicDetails.Schema, A extends TopicDetails.Attributes, D extends TopicDetails>
	B newDetailsBuilder(Class<B> builderType)
		throws UnsupportedOperationException;

	/**
	 * Create a new {@link TopicDetails.Builder} for builders.
	 *
	 * @param topicType
	 * 		The type of the TopicDetails. Will not be null.
	 * @return
	 * 		A new empty Builder.
	 * @throws IllegalArgumentException
	 * 		If the topic type is not supported, ie, is
	 * 		a {@link TopicType} that is not supported by the SDK.
	 * @throws UnsupportedOperationException
	 * 		If the there is no implementation available for
	 * 		the builderType.
	 */
	TopicDetails.Builder<?, ?, ?, ?> newDetailsBuilder(TopicType topicType)
		throws IllegalArgumentException, UnsupportedOperationException;
}
