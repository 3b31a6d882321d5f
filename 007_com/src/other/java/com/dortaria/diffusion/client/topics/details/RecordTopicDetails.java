package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MContent;

/**
 * Details of a record topic.
 *
 * @see TopicDetails
 */
@Deprecated
public interface RecordTopicDetails extends TopicDetails
{
	/**
	 * A builder for {@link RecordTopicDetails}.
	 */
	public static interface Builder extends TopicDetails.Builder<Builder, RecordTopicDetails>
	{
		/**
		 * Specifies the {@link Content metadata}.
		 *
		 * @param aMetadata a schema container instance to be used by the topic.
		 * @return this builder.
		 * @throws IllegalArgumentException if some restriction over the metadata is not satisfied.
		 */
		Builder metadata(MContent aMetadata) throws IllegalArgumentException;

		/**
		 * The value to be used to represent an empty record field.
		 *
		 * @param emptyFieldValue the value used for empty fields.
		 * @return this builder.
		 * @throws IllegalArgumentException if the value is not acceptable.
		 */
		Builder emptyFieldValue(String emptyFieldValue) throws IllegalArgumentException;
	}

	/**
	 * The attributes of the {@link RecordTopicDetails}.
	 */
	public interface Attributes extends TopicDetails.Attributes
	{
		String getEmptyFieldValue();
	}

	/**
	 * The schema of the {@link RecordTopicDetails}.
	 */
	public static interface Schema extends TopicDetails.Schema
	{
		/**
		 * One shared Content, Record and Field tree for every user of this interface; interface
		 * fields are implicitly public static final.
		 */
		static final MContent DEFAULT_METADATA = new DefaultContentMetadata();

		/**
		 * Returns the content tree that describes the records of the topic.
		 */
		MContent getMetadata();
	}

	/**
	 * @return a new instance of a {@link RecordTopicDetails.Builder}
	 */
	RecordTopicDetails.Builder newBuilder();
}
