package com.dortaria.diffusion.client.topics.details;

/**
 * Details of a stateless topic.
 *
 * @see TopicDetails
 */
@Deprecated
public interface StatelessTopicDetails extends TopicDetails
{
	/**
	 * A builder for {@link StatelessTopicDetails}.
	 */
	public static interface Builder extends TopicDetails.Builder<Builder, StatelessTopicDetails>
	{

	}

	/**
	 * The attributes of the {@link StatelessTopicDetails}.
	 */
	public interface Attributes extends TopicDetails.Attributes
	{

	}

	/**
	 * The schema of the {@link StatelessTopicDetails}.
	 */
	public static interface Schema extends TopicDetails.Schema
	{

	}

	/**
	 * @return a new instance of a {@link TopicDetails.Builder}
	 */
	StatelessTopicDetails.Builder newBuilder();
}
