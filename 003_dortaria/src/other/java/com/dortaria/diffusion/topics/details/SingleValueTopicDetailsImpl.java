/*
 * Describes a single-value topic by pairing metadata held in a SingleValueTopicSchema with the
 * shared attribute set: reference, auto-subscribe, tidy-on-unsubscribe and properties. The Builder
 * collects both. In build it passes itself as the attributes argument, which it can do because it
 * also implements the Attributes interface. newBuilder works the other way, seeding a Builder from
 * an existing instance's schema and attributes so a copy can be changed and rebuilt. The overrides
 * of newSchema and newAttributes turn a supplied schema or attributes into this type's own
 * immutable classes.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.topics.details.SingleValueTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of {@link SingleValueTopicDetails}.
 *
 */
@Immutable
public final class SingleValueTopicDetailsImpl
	extends TopicDetailsImpl
	implements SingleValueTopicDetails {

	/**
	 * Constructor.
	 *
	 * @param schema
	 * @param attributes
	 */
	public SingleValueTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
		// Fixes the topic type to SINGLE_VALUE, so callers supply only the schema and attributes.
		super(TopicType.SINGLE_VALUE, schema, attributes);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.topics.details.
	 * 		TopicDetailsImpl#newSchema(
	 * 			com.dortaria.diffusion.client.topics.details.
	 * 				TopicDetails.Schema)
	 */
	@Override
	protected TopicDetails.Schema newSchema(TopicDetails.Schema schema)
			throws IllegalStateException {

		// Rebuilds a fresh schema from the given one's metadata object; because of the cast, a
		// schema that is not a SingleValueTopicSchema fails with ClassCastException.
		return new SingleValueTopicSchema(
				((SingleValueTopicSchema) schema).getMetadataObject());
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.topics.details.
	 * 		TopicDetailsImpl#newAttributes(
	 * 			com.dortaria.diffusion.client.topics.details.
	 * 				TopicDetails.Attributes)
	 */
	@Override
	protected TopicDetails.Attributes newAttributes(
		TopicDetails.Attributes attributes) throws IllegalStateException {

		// Copies the attributes through the private constructor, which the base class turns into a
		// BaseAttributes snapshot with its properties rebuilt.
		return new SingleValueTopicDetailsImpl.Attributes(attributes);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.client.topics.details.
	 * 		TopicDetails#newBuilder()
	 */
	@Override
	public SingleValueTopicDetails.Builder newBuilder() {
		// Seeds the builder with this instance's values, so calling build straight away gives
		// details with the same content as this one.
		return new SingleValueTopicDetailsImpl.Builder(getSchema(), getAttributes());
	}

	/**
	 * Immutable implementation of {@link
	 * SingleValueTopicDetails.Attributes}.
	 */
	@Immutable
	public static final class Attributes extends
		TopicDetailsAttributes implements SingleValueTopicDetails.Attributes {

		/**
		 * Constructor.
		 *
		 * @param from
		 */
		private Attributes(TopicDetails.Attributes from) {
			super(from);
		}

		/**
		 * Constructor.
		 *
		 * @param baseAttributes
		 */
		public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes) {
			super(baseAttributes);
		}
	}

	/**
	 * Builder.
	 */
	public static final class Builder
		extends
		TopicDetailsBuilder<SingleValueTopicDetails.Builder, SingleValueTopicDetails.Schema, SingleValueTopicDetails.Attributes, SingleValueTopicDetails>
		implements SingleValueTopicDetails.Builder, SingleValueTopicDetails.Attributes {

		/**
		 * Starts at the schema's default metadata, so a Builder made with the no-argument
		 * constructor can build without metadata ever being set.
		 */
		private MField theMetadata = SingleValueTopicDetails.Schema.DEFAULT_METADATA;

		/**
		 * Constructor.
		 */
		public Builder() {
		}

		/**
		 * Constructor.
		 *
		 * @param schema
		 * @param attributes
		 */
		Builder(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
			super(attributes);
			// A null schema leaves the default metadata in place, and the base constructor falls
			// back to its own defaults when attributes are null.
			if (schema != null) {
				theMetadata = ((SingleValueTopicSchema) schema).getMetadata();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		SingleValueTopicDetails.Builder#reset()
		 */
		@Override
		public SingleValueTopicDetailsImpl.Builder reset() {
			super.reset();
			// The base reset restores the reference, subscription flags and properties; metadata
			// must be restored here because the base class does not hold it.
			this.theMetadata = SingleValueTopicDetails.Schema.DEFAULT_METADATA;
			return this;
		}
		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		SingleValueTopicDetails.Builder#metadata(
		 * 			com.dortaria.diffusion.client.content.metadata.
		 * 				MField)
		 */
		@Override
		public SingleValueTopicDetailsImpl.Builder metadata(MField metadata)
				throws IllegalArgumentException {

			// Rejecting null keeps theMetadata non-null from construction through every setter, so
			// build always has metadata to wrap.
			if (metadata == null) {
				throw new IllegalArgumentException("Null metadata");
			}
			this.theMetadata = metadata;
			return this;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.topics.details.
		 * 		TopicDetailsBuilder#thisBuilder()
		 */
		@Override
		SingleValueTopicDetailsImpl.Builder thisBuilder() {
			return this;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dortaria.diffusion.client.topics.details.
		 * 		TopicDetails.Builder#build()
		 */
		@Override
		public SingleValueTopicDetails build()
				throws IllegalStateException {

			// The builder itself is the attributes source, and its current values are read through
			// the Attributes interface it implements.
			return new SingleValueTopicDetailsImpl(
				new SingleValueTopicSchema(theMetadata), this);
		}
	}
}
