package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MString;

/**
 * Details of a single value topic.
 *
 * @see TopicDetails
 */
@Deprecated
public interface SingleValueTopicDetails extends TopicDetails
{
	/**
	 * A builder for {@link SingleValueTopicDetails}.
	 */
	public static interface Builder extends TopicDetails.Builder<Builder, SingleValueTopicDetails>
	{
		/**
		 * Specifies the {@link Content metadata}.
		 *
		 * @param metadata a schema field instance to be used by the topic.
		 * @return this builder.
		 * @throws IllegalArgumentException if some restriction over the metadata is not satisfied.
		 */
		Builder metadata(MField metadata) throws IllegalArgumentException;
	}

	/**
	 * The attributes of the {@link SingleValueTopicDetails}.
	 */
	public interface Attributes extends TopicDetails.Attributes
	{

	}

	/**
	 * The schema of the {@link SingleValueTopicDetails}.
	 */
	public static interface Schema extends TopicDetails.Schema
	{
		/**
		 * This field has no parent, so its multiplicity is NONE and its full name is just Field;
		 * the single instance is shared.
		 */
		static final MString DEFAULT_METADATA = new DefaultFieldMetadata(null);

		MField getMetadata();
	}

	/**
	 * @return a new instance of a {@link TopicDetails.Builder}
	 */
	SingleValueTopicDetails.Builder newBuilder();
}
